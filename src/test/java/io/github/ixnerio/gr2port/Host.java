package io.github.ixnerio.gr2port;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import static org.robolectric.Shadows.shadowOf;

/** What the system gives the app in the tests, and ways to drive it. */
final class Host {
    private Host() {
    }

    /** The game library as it starts, a primary storage volume and external storage in a fresh folder under target/. */
    static File storage() throws Exception {
        GameLibrary.reset();
        File root = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(),
            "storage").toFile();
        ShadowEnvironment.addExternalDir(root.getPath());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
            .addStorageVolume(new StorageVolumeBuilder("primary", root, "Storage",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build());
        // Nothing in the tests reaches GitHub.
        System.setProperty("gr2port.github", "http://127.0.0.1:9");
        return root;
    }

    /** Runs the main looper until the work of other threads shows. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("Nothing happened");
    }

    /** Waits for the app's threads to end, then runs what they left to the main looper. */
    static void join() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("GR2port:")) thread.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A joystick's move on a device, with its axis values. */
    static MotionEvent joystick(int device, MotionEvent.PointerCoords axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { axes },
            0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    static String title(Dialog dialog) {
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The first view under root whose text is text. */
    static View find(View root, String text) {
        if (root instanceof TextView view && text.contentEquals(view.getText())) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("No " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at one place and lifted at another. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A driver ZIP: meta.json naming the library, and the library's first bytes. */
    static File driver(File folder, String meta, byte machine) throws Exception {
        File zip = File.createTempFile("driver", ".zip", folder);
        byte[] elf = { 0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, machine, 0 };
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write(meta.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("vulkan.driver.so"));
            out.write(elf);
        }
        return zip;
    }
}
