package io.github.ixnerio.gr2port;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

// Where the data of the game lives, and moving it to a chosen folder.
//
// MOVED  the data is in the chosen folder
// KEPT   the chosen folder already had something in it, and was left to it
// FAILED the folder could not be made or filled; what was there before is
//        still there
final class UserFolder {

    static final String NAME = "userdata";

    private static final String PREFERENCES = "folders";
    // A folder chosen but not moved into yet.
    private static final String MOVE_TO = "move_to";
    private static final String CHOSEN = "user";

    private UserFolder() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String chosen(Context context) {
        return preferences(context).getString(CHOSEN, null);
    }

    static String moveTo(Context context) {
        return preferences(context).getString(MOVE_TO, null);
    }

    static void setMoveTo(Context context, File folder) {
        preferences(context).edit().putString(MOVE_TO, folder.getPath())
            .commit();
    }

    static void moved(Context context, File to, Moved result) {
        var editor = preferences(context).edit().remove(MOVE_TO);
        if (result != Moved.FAILED) editor.putString(CHOSEN, to.getPath());
        editor.commit();
    }

    // The data folder inside the app's external files directory.
    static File old(Context context) {
        return new File(context.getExternalFilesDir(null), NAME);
    }

    // A folder holding `config.json` is the data folder itself; otherwise the
    // data is in its `userdata` subfolder.
    static File of(File folder) {
        return new File(folder, "config.json").isFile() ? folder
            : new File(folder, NAME);
    }

    // Whether `folder` is `base` or lies somewhere below it.
    static boolean inside(File folder, File base) {
        try {
            return (folder.getCanonicalPath() + '/')
                .startsWith(base.getCanonicalPath() + '/');
        } catch (IOException e) {
            return false;
        }
    }

    // Moves the data from `from` to `to`, leaving a `to` that is not empty
    // alone. Renames where it can, copies otherwise.
    static Moved move(File from, File to) {
        String[] inside = to.list();
        if (inside != null && inside.length > 0) return Moved.KEPT;

        if (!from.isDirectory()) {
            // mkdirs is false for a folder that already exists: what counts is
            // whether there is a folder now.
            if (to.mkdirs() || to.isDirectory()) return Moved.MOVED;
            return Moved.FAILED;
        }

        to.delete();
        to.getParentFile().mkdirs();
        if (from.renameTo(to)) return Moved.MOVED;

        // The rename failed: copy, then delete the original.
        try {
            copy(from.toPath(), to.toPath());
        } catch (IOException e) {
            delete(to);
            return Moved.FAILED;
        }
        delete(from);
        return Moved.MOVED;
    }

    // The folder's modification time is carried over to the copy, too.
    @SuppressWarnings("StreamResourceLeak")
    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (var entries = Files.newDirectoryStream(from)) {
            for (Path entry : entries) {
                Path copy = to.resolve(entry.getFileName().toString());
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    copy(entry, copy);
                } else {
                    Files.copy(entry, copy, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Files.setLastModifiedTime(to, Files.getLastModifiedTime(from));
    }

    private static void delete(File what) {
        File[] inside = what.listFiles();
        if (inside != null) for (File entry : inside) delete(entry);
        what.delete();
    }

    enum Moved {
        MOVED,
        KEPT,
        FAILED;
    }
}
