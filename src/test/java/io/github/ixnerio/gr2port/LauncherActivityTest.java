/*
 * Robolectric tests that drive LauncherActivity from first run to play. They cover the All Files
 * Access question, picking and moving the userdata folder and the game folder question. They also
 * cover the settings pages with their rail, rows, bindings and layout editor, driver install, and
 * saving on leave. Folder pickers are answered through the shadow activity's started-for-result
 * intents. Background work is awaited with Host.settle, which idles the main looper until a
 * condition holds. Where the launcher ends its process to restart, Exits.trap catches the exit and
 * reports that it was tried, and a later start checks what the next launch does.
 */
package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import io.github.ixnerio.exit.Exits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static io.github.ixnerio.gr2port.Host.dialog;
import static io.github.ixnerio.gr2port.Host.message;
import static io.github.ixnerio.gr2port.Host.press;
import static io.github.ixnerio.gr2port.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class LauncherActivityTest {
    /**
     * The external storage documents authority. Tree ids on it are a volume name, a colon and a
     * path.
     */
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

    /**
     * Sets this app's MANAGE_EXTERNAL_STORAGE app op, to which the first-run question reacts.
     */
    private void access(int mode) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /** Answers the open folder picker with a tree on the primary volume, or the given uri. */
    private void answer(String tree) {
        Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        // A uri starting with content: is used as given. Anything else becomes a tree on the
        // primary volume, so Games gives the document id primary:Games.
        Uri uri = tree.startsWith("content:") ? Uri.parse(tree)
            : DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + tree);
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        // Pausing and resuming lets the launcher act on the result as it would on returning from
        // the picker.
        controller.pause().resume();
    }

    @Test
    public void firstRunAsksForAllFilesAccessWhileItIsOff() throws Exception {
        // With the op errored, the first screen asks for access, and its positive button opens the
        // system's all-files settings page.
        access(AppOpsManager.MODE_ERRORED);
        start();
        assertEquals("All Files Access", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.getAction());

        // Once access is allowed, coming back moves on to the userdata folder question.
        access(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals("Userdata Folder", title(dialog()));

        access(AppOpsManager.MODE_ERRORED);
        start();
        // Declining access ends the launcher.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aPickedUserdataFolderTakesTheDataOverAndTheLibraryLoads() throws Exception {
        // Data at UserFolder.old must end up in the userdata subfolder of the picked folder.
        File old = UserFolder.old(RuntimeEnvironment.getApplication());
        old.mkdirs();
        new File(old, "config.json").createNewFile();
        start();
        assertTrue(message(dialog()).contains("They move there"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("Games");

        // The move runs off the main thread, and the Game Folder question shows once it and the
        // library load are done.
        Host.settle(() -> "Game Folder".equals(title(dialog())));
        File moved = new File(storage, "Games/userdata");
        assertTrue(new File(moved, "config.json").isFile());
        assertFalse(old.exists());
        assertEquals(moved.getPath(), UserFolder.chosen(launcher));
        assertTrue(Host.find(screen(), "Settings").isEnabled());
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
        // The picked folder already has a userdata folder with a file in it.
        new File(storage, "full/userdata").mkdirs();
        new File(storage, "full/userdata/save.dat").createNewFile();
        start();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("full");
        // Instead of moving, the launcher asks about the existing userdata, and the old data stays
        // until the question is answered.
        Host.settle(() -> "Userdata Folder".equals(title(dialog())) && message(dialog()).startsWith("A userdata"));
        assertTrue(old.isDirectory());
        // Accepting keeps the existing folder as the userdata folder.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Host.settle(() -> "Game Folder".equals(title(dialog())));
        assertEquals(new File(storage, "full/userdata").getPath(), UserFolder.chosen(launcher));

        // A file where the folder should go: the move fails and the data stays.
        new File(storage, "blocked").createNewFile();
        // A move recorded with setMoveTo is carried out at the next start, and here it fails.
        UserFolder.setMoveTo(launcher, new File(storage, "blocked/userdata"));
        start();
        Host.settle(() -> message(dialog()).startsWith("The userdata could not be moved"));
        // After the failure the chosen folder is unchanged and the recorded move is dropped.
        assertEquals(new File(storage, "full/userdata").getPath(), UserFolder.chosen(launcher));
        assertNull(UserFolder.moveTo(launcher));
    }

    @Test
    public void userdataFoldersInsideItOrOffTheVolumesAreRefused() throws Exception {
        // A folder inside the current userdata and one on a volume Host.storage did not register
        // are both refused with a toast, and no move is recorded.
        settings();
        Host.click(screen(), "Move Userdata Folder");
        answer("user/userdata/inner");
        assertEquals("Choose a folder outside the userdata folder.", ShadowToast.getTextOfLatestToast());
        Host.click(screen(), "Move Userdata Folder");
        answer("content:" + "//" + DOCUMENTS + "/tree/" + Uri.encode("4A21-0000:Games"));
        assertEquals("Choose a folder on the phone's storage or an SD card.",
            ShadowToast.getTextOfLatestToast());
        assertNull(UserFolder.moveTo(launcher));
    }

    @Test
    public void theSettingsUserFolderButtonRecordsTheMoveAndRestarts() throws Exception {
        settings();
        Host.click(screen(), "Move Userdata Folder");
        // Picking a folder from settings ends the process; Exits.trap catches that and returns
        // true.
        assertTrue(Exits.trap(() -> answer("elsewhere")));
        // The move is only recorded as a target path, and the settings are saved first.
        assertEquals(new File(storage, "elsewhere/userdata").getPath(), UserFolder.moveTo(launcher));
        assertTrue(GameLibrary.saved != null);
        // The restart intent carries no settings_page extra.
        Intent again = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(again.hasExtra("settings_page"));

        // The new process moves the data before it loads the library.
        start();
        Host.settle(() -> "Game Folder".equals(title(dialog())));
        assertTrue(new File(storage, "elsewhere/userdata").isDirectory());
        assertFalse(new File(storage, "user/userdata").exists());
    }

    @Test
    public void theGameFolderIsAskedForUntilTheGameIsFound() throws Exception {
        // Before any folder is picked, the question does not open with the not-found message.
        loaded();
        assertTrue(Host.find(screen(), "Settings").isEnabled());
        assertFalse(message(dialog()).startsWith("No game"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        new File(storage, "game").mkdirs();
        answer("game");
        // An empty folder is still stored as game_folder, and the question returns naming it.
        assertEquals(new File(storage, "game").getPath(), GameLibrary.settings.get("game_folder"));
        assertTrue(message(dialog()).startsWith("No game or update was found in\n"
            + new File(storage, "game").getPath()));

        // With eboot.bin in the folder, the game counts as found and the question closes.
        new File(storage, "game/eboot.bin").createNewFile();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer("game");
        assertFalse(dialog().isShowing());

        // Not Now closes the question.
        GameLibrary.settings.put("game_folder", "");
        // An empty game_folder makes the next start ask again.
        start();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
    }

    /** Opens the settings from the home screen, past the game folder question. */
    private View settings() throws Exception {
        loaded();
        // Answering no dismisses the game folder question so that Settings on the home screen can
        // be clicked.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.click(screen(), "Settings");
        return screen();
    }

    private View screen() {
        // The decor view holds every view of the launcher's window.
        return launcher.getWindow().getDecorView();
    }

    /** The row that a label stands in. */
    private View row(String label) {
        View view = Host.find(screen(), label);
        // Climbs until the parent is a LinearLayout placed directly in a ScrollView, which is the
        // list of rows on a page.
        while (!(view.getParent() instanceof LinearLayout rows && rows.getParent() instanceof ScrollView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void key(int code) {
        // Robolectric reports the focus only as it is told.
        shadowOf(launcher).setCurrentFocus(screen().findFocus());
        // Both down and up are sent, as a real press would send them; idling runs the work they
        // posted.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRailTurnsPagesByTouchAndByTheShoulderButtons() throws Exception {
        settings();
        assertNotNull(Host.find(screen(), "Move Userdata Folder"));
        // Touching a rail entry opens its page.
        Host.click(screen(), "Graphics");
        assertNotNull(Host.find(screen(), "V-Sync"));
        // R1 turns to the page with Edit Layout, and three L1 presses from there reach the page
        // with Password.
        key(KeyEvent.KEYCODE_BUTTON_R1);
        assertNotNull(Host.find(screen(), "Edit Layout"));
        key(KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.KEYCODE_BUTTON_L1);
        key(KeyEvent.KEYCODE_BUTTON_L1);
        assertNotNull(Host.find(screen(), "Password"));
    }

    @Test
    public void aNoteLinksItsWebAddress() throws Exception {
        settings();
        TextView note = (TextView) Host.find(screen(),
            "The game folder holds the game and its update. Help: https://example.org/help");
        // Exactly one link span is made, and it carries the address taken from the note's text.
        assertEquals(1, note.getUrls().length);
        assertEquals("https://example.org/help", note.getUrls()[0].getURL());
    }

    @Test
    public void switchesChoicesTextsAndSlidersChangeTheirSettings() throws Exception {
        settings();
        Host.click(screen(), "Graphics");
        // Clicking anywhere on the row flips its switch, the row's second child, and stores 0.
        row("V-Sync").performClick();
        assertEquals("0", GameLibrary.settings.get("vsync"));
        assertFalse(((Switch) ((ViewGroup) row("V-Sync")).getChildAt(1)).isChecked());

        // The choice dialog lists two entries. Picking index 1 stores 1, and the row then shows
        // 21:9.
        row("Aspect Ratio").performClick();
        AlertDialog choice = dialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        assertEquals("1", GameLibrary.settings.get("aspect"));
        assertNotNull(Host.find(row("Aspect Ratio"), "21:9"));

        // The slider is the row's second child, and its setting is progress plus 50, so progress
        // 50 would store 100.
        SeekBar scale = (SeekBar) ((ViewGroup) row("Resolution Scale")).getChildAt(1);
        scale.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(Integer.toString(scale.getProgress() + 50), GameLibrary.settings.get("scale"));
        assertNotNull(Host.find(row("Resolution Scale"), scale.getProgress() + 50 + "%"));
        // A drag sends its value once, on release.
        long now = android.os.SystemClock.uptimeMillis();
        float y = scale.getHeight() / 2f;
        scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, y, 0));
        String during = GameLibrary.settings.get("scale");
        scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, y, 0));
        // Moving further while the slider is held leaves the setting as it was.
        assertEquals(during, GameLibrary.settings.get("scale"));
        scale.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, y, 0));
        // Release stores the final progress plus 50.
        assertEquals(Integer.toString(scale.getProgress() + 50), GameLibrary.settings.get("scale"));
        // The frame limit row marks its default value in its label.
        assertNotNull(Host.find(row("Frame Limit"), "30 fps  (default)"));

        Host.click(screen(), "Online");
        // Each text change is saved at once, so setText and append each store the whole text.
        EditText account = (EditText) ((ViewGroup) row("Account")).getChildAt(1);
        account.setText("m");
        assertEquals("m", GameLibrary.settings.get("account_name"));
        account.append("e");
        assertEquals("me", GameLibrary.settings.get("account_name"));
        // Sign Out empties the account field.
        Host.click(screen(), "Sign Out");
        assertEquals("", ((EditText) ((ViewGroup) row("Account")).getChildAt(1)).getText().toString());
    }

    /**
     * Sends the key straight to the capture dialog, as a pad would while the dialog is open.
     */
    private static void pad(Dialog capture, int action, int code) {
        capture.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void bindingsTakeOneControlTwoTogetherOrNone() throws Exception {
        settings();
        Host.click(screen(), "Controls");
        // R3 is the Reset Camera binding before any change.
        assertNotNull(Host.find(row("Reset Camera"), "R3"));
        row("Reset Camera").performClick();
        // A single button is stored as soon as it is pressed.
        pad(ShadowDialog.getLatestDialog(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("r1", GameLibrary.settings.get("camera"));
        assertNotNull(Host.find(row("Reset Camera"), "R1"));

        row("Quick Turn").performClick();
        Dialog capture = ShadowDialog.getLatestDialog();
        // Two buttons held together are stored only when the last one is released. The dialog
        // stays open after the first release, and the pair is saved as l2,r2.
        pad(capture, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2);
        pad(capture, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2);
        pad(capture, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2);
        assertTrue(capture.isShowing());
        pad(capture, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2);
        assertEquals("l2,r2", GameLibrary.settings.get("turn"));
        assertNotNull(Host.find(row("Quick Turn"), "L2 + R2"));

        // Clear stores an empty binding, which the row shows as a dash.
        row("Quick Turn").performClick();
        Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear");
        assertEquals("", GameLibrary.settings.get("turn"));
        assertNotNull(Host.find(row("Quick Turn"), "\u2014"));

        // Cancel, and a capture left untouched for 5 s, both close without changing r1.
        row("Reset Camera").performClick();
        Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
        row("Reset Camera").performClick();
        capture = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(capture.isShowing());
        assertEquals("r1", GameLibrary.settings.get("camera"));
    }

    @Test
    public void theLayoutEditorKeepsOnDoneAndDropsOnCancel() throws Exception {
        settings();
        Host.click(screen(), "Controls");
        Host.click(screen(), "Edit Layout");
        // Dragging from 100,280 to 200,250 moves the D-pad, and Done stores the same entry as in
        // the game's own editor.
        Host.drag(screen(), 100, 280, 200, 250);
        Host.click(screen(), "Done");
        String layout = GameLibrary.settings.get("layout");
        assertTrue(layout, layout.startsWith("dpad:2500,5556,100;"));

        Host.click(screen(), "Edit Layout");
        Host.drag(screen(), 200, 250, 400, 250);
        // Cancel keeps the stored layout and returns to the page with Edit Layout.
        Host.click(screen(), "Cancel");
        assertEquals(layout, GameLibrary.settings.get("layout"));
        assertNotNull(Host.find(screen(), "Edit Layout"));
    }

    @Test
    public void openFolderOpensAFileAppOrSaysNoneDid() throws Exception {
        // The game folder is set directly, so Open Game Folder has a path on the primary volume.
        new File(storage, "game").mkdirs();
        GameLibrary.settings.put("game_folder", new File(storage, "game").getPath());
        settings();
        Host.click(screen(), "Open Game Folder");
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // The view intent points at the folder's document uri, primary:game on the documents
        // authority.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(DOCUMENTS, "primary:game"), opened.getData());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // launcher shows its fallback toast with the path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.click(screen(), "Open Game Folder");
        assertEquals("No file app opened\n" + new File(storage, "game").getPath(),
            ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asks for a ZIP through Install Driver and answers the open-document request with a file uri.
     */
    private void install(File zip) {
        Host.click(screen(), "Install Driver");
        Intent asked = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(zip)));
    }

    @Test
    public void anInstalledDriverBecomesAChoiceAndAWrongOneIsRefused() throws Exception {
        settings();
        Host.click(screen(), "Graphics");
        // The install runs in the background, so settle waits for the drivers list to fill.
        install(Host.driver(storage, "{\"libraryName\":\"vulkan.driver.so\"}", (byte) 183));
        Host.settle(() -> !GameLibrary.drivers.isEmpty());
        assertEquals("1", GameLibrary.drivers.get(0));
        assertTrue(new File(launcher.getFilesDir(), "drivers/1/vulkan.driver.so").isFile());
        row("Driver").performClick();
        // The Driver choice then has two entries, and the new driver is one of them.
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        dialog().dismiss();

        // The same ZIP with machine byte 62 is refused with a toast and adds no driver.
        install(Host.driver(storage, "{\"libraryName\":\"vulkan.driver.so\"}", (byte) 62));
        Host.settle(() -> "This ZIP holds no driver.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, GameLibrary.drivers.size());
    }

    @Test
    public void restoreDefaultsKeepsTheAccount() throws Exception {
        settings();
        Host.click(screen(), "Graphics");
        row("V-Sync").performClick();
        GameLibrary.settings.put("account_name", "me");
        Host.click(screen(), "Restore Defaults");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Defaults bring vsync back to 1 and turn its switch on, but account_name is kept.
        assertEquals("1", GameLibrary.settings.get("vsync"));
        assertEquals("me", GameLibrary.settings.get("account_name"));
        assertTrue(((Switch) ((ViewGroup) row("V-Sync")).getChildAt(1)).isChecked());
    }

    @Test
    public void gamepadAPressesAndBGoesBackToTheRailThenHome() throws Exception {
        settings();
        Host.click(screen(), "Graphics");
        // Keys take the screen out of touch mode.
        row("V-Sync").requestFocusFromTouch();
        // A presses the focused row, and the row keeps the focus.
        key(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("0", GameLibrary.settings.get("vsync"));
        assertTrue(row("V-Sync").isFocused());
        // The first B moves focus back to the page's rail entry, while the page stays shown.
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(Host.find(screen(), "Graphics").isFocused());
        assertNotNull(Host.find(screen(), "V-Sync"));
        // The second B goes home and saves the settings.
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertNotNull(Host.find(screen(), "Play"));
        assertNotNull(GameLibrary.saved);
    }

    @Test
    public void aRestartRowSavesAndRestartsOnItsPage() throws Exception {
        settings();
        Host.click(screen(), "Graphics");
        install(Host.driver(storage, "{\"libraryName\":\"vulkan.driver.so\"}", (byte) 183));
        Host.settle(() -> !GameLibrary.drivers.isEmpty());
        row("Driver").performClick();
        // Choosing the driver in a restart row saves the settings and ends the process.
        assertTrue(Exits.trap(() -> shadowOf(dialog()).clickOnItem(1)));
        assertEquals("1", GameLibrary.saved.get("driver"));
        Intent again = shadowOf(launcher).getNextStartedActivity();
        // The restart intent names the page to return to, 1 here, which is the Graphics page.
        assertEquals(1, again.getIntExtra("settings_page", -1));

        // Starting with that intent opens the same page and skips the game folder question.
        controller = Robolectric.buildActivity(LauncherActivity.class, again).setup();
        launcher = controller.get();
        assertNotNull(Host.find(screen(), "V-Sync"));
        assertFalse(dialog() != null && dialog().isShowing() && "Game Folder".equals(title(dialog())));
    }

    @Test
    public void playSavesStartsTheGameAndLeavingSaves() throws Exception {
        settings();
        // B on the settings returns to the home screen, where Play is.
        key(KeyEvent.KEYCODE_BUTTON_B);
        GameLibrary.saved = null;
        // Play saves, starts GR2portActivity and finishes the launcher.
        Host.click(screen(), "Play");
        assertNotNull(GameLibrary.saved);
        assertEquals(GR2portActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        start();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Host.click(screen(), "Settings");
        GameLibrary.saved = null;
        // Pausing on the settings screen saves.
        controller.pause();
        assertNotNull(GameLibrary.saved);
        // With diskFull set the save fails, and a toast says so.
        GameLibrary.diskFull = true;
        controller.resume().pause();
        assertEquals("The settings could not be saved.", ShadowToast.getTextOfLatestToast());
    }
}
