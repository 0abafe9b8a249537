package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

import io.github.ixnerio.exit.Exits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static io.github.ixnerio.gr2port.Host.dialog;
import static io.github.ixnerio.gr2port.Host.message;
import static io.github.ixnerio.gr2port.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class LauncherActivityTest {
    private static final String DOCUMENTS = "com.android.externalstorage.documents";

    private File storage;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @Before
    public void host() throws Exception {
        storage = Host.storage();
    }

    private void start() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
    }

    private void access(int mode) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the open folder picker with a tree on the primary volume, or the given uri. */
    private void answer(String tree) {
        Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        Uri uri = tree.startsWith("content:") ? Uri.parse(tree)
            : DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + tree);
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        controller.pause().resume();
    }

    @Test
    public void firstRunAsksForAllFilesAccessWhileItIsOff() throws Exception {
        access(AppOpsManager.MODE_ERRORED);
        start();
        assertEquals("All Files Access", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.getAction());

        access(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals("Userdata Folder", title(dialog()));

        access(AppOpsManager.MODE_ERRORED);
        start();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aPickedUserdataFolderTakesTheDataOverAndTheLibraryLoads() throws Exception {
        File old = UserFolder.old(RuntimeEnvironment.getApplication());
        old.mkdirs();
        new File(old, "config.json").createNewFile();
        start();
        assertTrue(message(dialog()).contains("They move there"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("Games");

        Host.settle(() -> "Game Folder".equals(title(dialog())));
        File moved = new File(storage, "Games/userdata");
        assertTrue(new File(moved, "config.json").isFile());
        assertFalse(old.exists());
        assertEquals(moved.getPath(), UserFolder.chosen(launcher));
        assertTrue(Host.find(launcher.getWindow().getDecorView(), "Settings").isEnabled());
    }

    /** First run through to the game folder question, with the userdata in storage/user. */
    private void loaded() throws Exception {
        start();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("user");
        Host.settle(() -> "Game Folder".equals(title(dialog())));
    }

    @Test
    public void aUserdataFolderThatHoldsDataIsKeptAndAFailedMoveIsWarned() throws Exception {
        File old = UserFolder.old(RuntimeEnvironment.getApplication());
        old.mkdirs();
        new File(storage, "full/userdata").mkdirs();
        new File(storage, "full/userdata/save.dat").createNewFile();
        start();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("full");
        Host.settle(() -> "Userdata Folder".equals(title(dialog())) && message(dialog()).startsWith("A userdata"));
        assertTrue(old.isDirectory());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Host.settle(() -> "Game Folder".equals(title(dialog())));
        assertEquals(new File(storage, "full/userdata").getPath(), UserFolder.chosen(launcher));

        // A file where the folder should go: the move fails and the data stays.
        new File(storage, "blocked").createNewFile();
        UserFolder.setMoveTo(launcher, new File(storage, "blocked/userdata"));
        start();
        Host.settle(() -> message(dialog()).startsWith("The userdata could not be moved"));
        assertEquals(new File(storage, "full/userdata").getPath(), UserFolder.chosen(launcher));
        assertNull(UserFolder.moveTo(launcher));
    }

    @Test
    public void userdataFoldersInsideItOrOffTheVolumesAreRefused() throws Exception {
        loaded();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.click(launcher.getWindow().getDecorView(), "Settings");
        Host.click(launcher.getWindow().getDecorView(), "Move Userdata Folder");
        answer("user/userdata/inner");
        assertEquals("Choose a folder outside the userdata folder.", ShadowToast.getTextOfLatestToast());
        Host.click(launcher.getWindow().getDecorView(), "Move Userdata Folder");
        answer("content:" + "//" + DOCUMENTS + "/tree/" + Uri.encode("4A21-0000:Games"));
        assertEquals("Choose a folder on the phone's storage or an SD card.",
            ShadowToast.getTextOfLatestToast());
        assertNull(UserFolder.moveTo(launcher));
    }

    @Test
    public void theSettingsUserFolderButtonRecordsTheMoveAndRestarts() throws Exception {
        loaded();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.click(launcher.getWindow().getDecorView(), "Settings");
        Host.click(launcher.getWindow().getDecorView(), "Move Userdata Folder");
        assertTrue(Exits.trap(() -> answer("elsewhere")));
        assertEquals(new File(storage, "elsewhere/userdata").getPath(), UserFolder.moveTo(launcher));
        assertTrue(GameLibrary.saved != null);
        Intent again = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(again.hasExtra("settings_page"));

        // The new process moves the data before it loads the library.
        start();
        Host.settle(() -> "Game Folder".equals(title(dialog())));
        assertTrue(new File(storage, "elsewhere/userdata").isDirectory());
        assertFalse(new File(storage, "user/userdata").exists());
    }
}
