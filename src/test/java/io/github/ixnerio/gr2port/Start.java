/*
 * Runs the launcher under Robolectric on an 800 by 450 dp landscape screen with native graphics,
 * for a preview and not an assertion. It first creates a storage folder under target and registers
 * it both as external storage and as the mounted primary volume. Then it starts LauncherActivity
 * with the same intent its launcher icon sends. It prints the title and message of a showing
 * dialog, or else the labels of the visible buttons. Finally, it draws the window's decor view
 * into a bitmap and saves it as target/start.png.
 */
package io.github.ixnerio.gr2port;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import static org.robolectric.Shadows.shadowOf;

/** Starts the launcher as its icon does, prints what it shows and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        // What the host gives: a primary storage volume and external storage.
        File storage = new File("target/storage").getAbsoluteFile();
        // The folder must exist before it is registered, and the launcher finds it there.
        storage.mkdirs();
        // Registers the folder as external storage, so that directory lookups for it succeed.
        ShadowEnvironment.addExternalDir(storage.getPath());
        // A mounted primary volume with this path stands for the device's shared storage.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
            .addStorageVolume(new StorageVolumeBuilder("primary", storage, "Storage",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());

        // ACTION_MAIN with the launcher category, aimed at this package's LauncherActivity, is the
        // intent the icon sends.
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("io.github.ixnerio.gr2port", LauncherActivity.class.getName());
        // setup takes the activity through create, start and resume, so its window is laid out
        // before drawing.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, icon)
            .setup().get();

        // The cast holds because only AlertDialogs are expected here; getLatestDialog is null when
        // no dialog has been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        } else {
            // With no dialog showing, the screen is described by its buttons.
            print(launcher.getWindow().getDecorView());
        }

        View screen = launcher.getWindow().getDecorView();
        // Drawing the decor view takes in everything the activity's window shows.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
            Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        // PNG is lossless, so the quality value 100 has no effect; the file is overwritten on each
        // run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    /**
     * Walks the view tree depth first and prints buttons in drawing order.
     */
    private static void print(View view) {
        // isShown is false if the button or any of its parents is hidden, so hidden buttons are
        // not printed; disabled ones are printed and marked.
        if (view instanceof Button button && button.isShown()) {
            System.out.println("[" + button.getText() + (button.isEnabled() ? "]" : "] (disabled)"));
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
