package io.github.ixnerio.gr2port;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.github.ixnerio.github.GitHubStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static io.github.ixnerio.gr2port.Host.dialog;
import static io.github.ixnerio.gr2port.Host.message;
import static io.github.ixnerio.gr2port.Host.press;
import static io.github.ixnerio.gr2port.Host.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Arbitrary bytes; the test only checks that they come back unchanged through the content
     * provider.
     */
    private static final byte[] APK = "an installable package".getBytes(StandardCharsets.UTF_8);
    /**
     * The commit after GameLibrary.BUILD; release assets name a commit by its leading hex digits.
     */
    private static final String NEWER = "9e1f00aa5b6c7d8e9f0a1b2c3d4e5f6a7b8c9d0e";

    private final Context context = RuntimeEnvironment.getApplication();
    private GitHubStandIn github;
    private ActivityController<LauncherActivity> controller;

    @Before
    public void host() throws Exception {
        File storage = Host.storage();
        // Commit order sets what counts as ahead: the older 0a0a commit, then this build, then
        // NEWER. The release asset name carries NEWER's first eight digits.
        github = new GitHubStandIn().commit("0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a")
            .commit(GameLibrary.BUILD).commit(NEWER)
            .release("v1.2", "Version 1.2", "<ul><li>Faster loading</li></ul>",
                "GR2port-9e1f00aa-Android.zip", zip("GR2port.apk", APK));
        System.setProperty("gr2port.github", github.address());
        // Past first run: the userdata folder chosen and the game found.
        new File(storage, "user").mkdirs();
        // Marks the userdata folder as already moved, so the launcher skips that first-run
        // question.
        UserFolder.moved(context, new File(storage, "user"), UserFolder.Moved.MOVED);
        new File(storage, "game/eboot.bin").getParentFile().mkdirs();
        new File(storage, "game/eboot.bin").createNewFile();
        // A game folder holding eboot.bin counts as found; theOfferWaitsForTheGameFolderQuestion
        // clears it again.
        GameLibrary.settings.put("game_folder", new File(storage, "game").getPath());
    }

    @After
    public void stop() {
        github.close();
    }

    /**
     * Builds an in-memory zip with a single entry, as a release asset.
     */
    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private LauncherActivity offered() throws Exception {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The offer comes from a background check, so the test waits until the dialog's title
        // changes.
        Host.settle(() -> "Update Available".equals(title(dialog())));
        return controller.get();
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndInstalledThroughTheProvider() throws Exception {
        LauncherActivity launcher = offered();
        String offer = message(dialog());
        // The message starts with the release title, then a blank line, then the release notes
        // with the HTML list turned into plain text.
        assertTrue(offer, offer.startsWith("Version 1.2\n\nFaster loading"));
        assertTrue(offer, offer.endsWith("\n\nDo you want to update now?"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Pressing update swaps the offer's message to a progress text.
        assertEquals("Downloading the update...", message(dialog()));
        // The dialog closes once the download is done.
        Host.settle(() -> !dialog().isShowing());

        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Updater.APK_TYPE, install.getType());
        // The installer is given read access to the content URI, not a file path.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The app's content provider reports the package MIME type for the downloaded file and
        // serves the exact bytes.
        assertEquals(Updater.APK_TYPE, context.getContentResolver().getType(install.getData()));
        try (InputStream in = context.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void theOfferComesOnceAndCancelStopsQuietly() throws Exception {
        offered();
        // Declining the offer closes the dialog.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Pausing and resuming the same activity does not bring the offer back.
        controller.pause().resume();
        assertFalse(dialog().isShowing());

        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Host.settle(() -> "Update Available".equals(title(dialog())));
        github.gate = new CountDownLatch(1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog fetching = dialog();
        // Cancelling while the download is held closes the progress dialog.
        press(fetching, DialogInterface.BUTTON_NEGATIVE);
        // Lets the held download finish after the cancel, and Host.join waits for the background
        // work.
        github.gate.countDown();
        Host.join();
        assertFalse(fetching.isShowing());
        // No newer dialog replaced the progress one, so the finished download showed nothing.
        assertTrue(dialog() == fetching);
        // A cancelled download starts no installer.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatEndsAwayInstallsOnReturnAndAFailedOneSaysSo() throws Exception {
        LauncherActivity launcher = offered();
        github.gate = new CountDownLatch(1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog fetching = dialog();
        // The activity is paused while the download is still held.
        controller.pause();
        github.gate.countDown();
        Host.settle(() -> !fetching.isShowing());
        // The download finishes while the activity is paused, and the installer is not started
        // then.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // On resume, the install intent saved earlier is started.
        controller.resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());

        // Replaces the asset with a zip that has no APK in it.
        github.release("v1.2", "Version 1.2", "", "GR2port-9e1f00aa-Android.zip",
            zip("notes.txt", APK));
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Host.settle(() -> "Update Available".equals(title(dialog())));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A download with no package inside ends in this error message, and no installer starts.
        Host.settle(() -> "The update could not be installed.".equals(message(dialog())));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void checkRefusesReleasesThatAreNotAheadOrNotThere() throws Exception {
        // Returns a release because NEWER is ahead of this build.
        assertNotNull(Updater.check(context, GameLibrary.BUILD));
        // The release names this build's commit.
        assertNull(Updater.check(context, NEWER));
        // An empty build string gets no release.
        assertNull(Updater.check(context, ""));
        github.release("v1.2", "Version 1.2", "", "GR2port-4d2b9c81-Android.zip", zip("a.apk", APK));
        assertNull(Updater.check(context, GameLibrary.BUILD));
        // A new latest commit, with a release naming it by only four hex digits, is still found.
        github.commit("1111111111111111111111111111111111111111")
            .release("v1.3", "Version 1.3", "", "GR2port-1111-Android.zip", zip("a.apk", APK));
        assertNotNull(Updater.check(context, GameLibrary.BUILD));
        // Behind, identical, unknown to GitHub, and no answer.
        assertNull(Updater.check(context, "ffffffffffffffffffffffffffffffffffffffff"));
        github.release("v1.0", "Version 1.0", "", "GR2port-0a0a-Android.zip", zip("a.apk", APK));
        github.close();
        assertNull(Updater.check(context, GameLibrary.BUILD));
    }

    @Test
    public void downloadFailsWithoutAnApkOrAGoodStatus() throws Exception {
        // download fills the Download object with the total size and the bytes received so far.
        Updater.Release release = Updater.check(context, GameLibrary.BUILD);
        Updater.Download progress = new Updater.Download();
        // It returns true on success, by which point every byte has been received.
        assertTrue(Updater.download(context, release, progress));
        assertEquals(progress.size, progress.received);
        github.release("v1.2", "Version 1.2", "", "GR2port-9e1f00aa-Android.zip",
            zip("notes.txt", APK));
        // A zip with no APK fails, even though the download itself succeeds.
        assertFalse(Updater.download(context, release, new Updater.Download()));
        release.zip = github.address() + "/download/missing.zip";
        assertFalse(Updater.download(context, release, new Updater.Download()));
    }

    @Test
    public void theOfferWaitsForTheGameFolderQuestion() throws Exception {
        // An empty game folder setting sends the launcher back to asking for the folder.
        GameLibrary.settings.put("game_folder", "");
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Host.join();
        // The game folder question comes first, even though a check for updates is running.
        assertEquals("Game Folder", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The update offer appears only after that question is dismissed.
        assertEquals("Update Available", title(dialog()));
    }
}
