/*
 * Checks UserFolder's move and its two path helpers against real folders, which a TemporaryFolder
 * rule makes under target for each test. The first test sends one folder through each outcome of
 * move: a rename, a refusal because the target already holds a file, a failure because a plain
 * file stands where a parent folder would go, and a move whose source does not exist. The second
 * test starts on /dev/shm so that the move has to copy. The third test pins how of picks the data
 * folder and how inside compares paths.
 */
package io.github.ixnerio.gr2port;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserFolderTest {
    /**
     * The parent is set to target so the test folders stay inside the build output, and the rule
     * deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = TemporaryFolder.builder()
        .parentFolder(new File("target").getAbsoluteFile()).build();

    @Test
    public void moveRenamesKeepsAFullFolderAndFailsWithoutAPlace() throws Exception {
        File from = folder.newFolder("from");
        Files.writeString(from.toPath().resolve("config.json"), "{}");
        // Neither deep nor deep/to exists yet, so the MOVED result below shows that move creates
        // missing parent folders.
        File to = new File(folder.getRoot(), "deep/to");
        assertEquals(UserFolder.Moved.MOVED, UserFolder.move(from, to));
        assertTrue(new File(to, "config.json").isFile());
        assertFalse(from.exists());

        File other = folder.newFolder("other");
        Files.writeString(other.toPath().resolve("save.dat"), "x");
        // The folder other already holds save.dat, so move leaves both folders untouched and
        // reports KEPT.
        assertEquals(UserFolder.Moved.KEPT, UserFolder.move(to, other));
        assertTrue(new File(to, "config.json").isFile());

        File blocker = folder.newFile("blocker");
        // blocker is a plain file, so blocker/to can never be created, and FAILED must leave the
        // source folder in place.
        assertEquals(UserFolder.Moved.FAILED, UserFolder.move(to, new File(blocker, "to")));
        assertTrue(new File(to, "config.json").isFile());
        // With nothing to move, the folder is only made.
        assertEquals(UserFolder.Moved.MOVED, UserFolder.move(new File(folder.getRoot(), "none"), new File(folder.getRoot(), "made")));
        assertTrue(new File(folder.getRoot(), "made").isDirectory());
        assertEquals(UserFolder.Moved.FAILED, UserFolder.move(new File(folder.getRoot(), "none"), new File(blocker, "made")));
    }

    @Test
    public void moveCopiesAcrossFileSystemsWithTheFolderTimes() throws Exception {
        // /dev/shm is another file system, where a rename cannot reach.
        Path from = Files.createTempDirectory(Path.of("/dev/shm"), "userdata");
        Files.createDirectories(from.resolve("saves"));
        Files.writeString(from.resolve("saves/slot1.dat"), "slot");
        // The folder's own time is set only after its contents are written, because writing into
        // the folder would change that time again.
        FileTime time = FileTime.fromMillis(1_500_000_000_000L);
        Files.setLastModifiedTime(from, time);
        File to = new File(folder.getRoot(), "userdata");
        assertEquals(UserFolder.Moved.MOVED, UserFolder.move(from.toFile(), to));
        assertEquals("slot", Files.readString(to.toPath().resolve("saves/slot1.dat")));
        assertEquals(time, Files.getLastModifiedTime(to.toPath()));
        assertFalse(Files.exists(from));
    }

    @Test
    public void ofAndInside() throws Exception {
        File chosen = folder.newFolder("chosen");
        // An empty chosen folder gives its userdata subfolder, but once config.json is inside it,
        // the chosen folder itself is the data folder.
        assertEquals(new File(chosen, "userdata"), UserFolder.of(chosen));
        new File(chosen, "config.json").createNewFile();
        assertEquals(chosen, UserFolder.of(chosen));

        assertTrue(UserFolder.inside(new File(chosen, "a/b"), chosen));
        assertTrue(UserFolder.inside(chosen, chosen));
        // The path a/.. leads back to chosen, so inside must resolve the path before it compares.
        assertTrue(UserFolder.inside(new File(chosen, "a/.."), chosen));
        // The name chosen2 starts with chosen's name but lies outside it, so a plain string-prefix
        // check would fail here.
        assertFalse(UserFolder.inside(new File(folder.getRoot(), "chosen2"), chosen));
        assertFalse(UserFolder.inside(folder.getRoot(), chosen));
    }
}
