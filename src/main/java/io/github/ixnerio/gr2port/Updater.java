package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

// Looks for a new release on GitHub, downloads its zip, keeps the APK out of
// it and hands that to the installer.
final class Updater {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    private static final String TAG = "GR2port";
    private static final String GITHUB = "https://api.github.com/repos/exampledev/GR2port";
    private static final String ZIP_ENDING = "Android.zip";
    private static final String APK_ENDING = ".apk";

    // The content address of the downloaded APK, given to the installer in
    // place of a file path.
    private static final Uri APK = Uri.parse(
        "content://io.github.exampledev.gr2port.update/update.apk");

    private Updater() {
    }

    static File apk(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    private static HttpURLConnection open(String address) throws IOException {
        var connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", TAG);
        return connection;
    }

    // GitHub's answer about the repository to `request`; null when there is no
    // usable answer.
    private static JSONObject ask(String request) {
        HttpURLConnection connection = null;
        try {
            // The address can be pointed elsewhere, such as a stand-in on this machine.
            connection = open(System.getProperty("gr2port.github", GITHUB) + request);
            connection.setRequestProperty("Accept",
                "application/vnd.github.html+json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "No answer from GitHub to " + request + ": "
                    + connection.getResponseCode());
                return null;
            }

            final ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                byte[] data = new byte[65536];
                int read;
                while ((read = input.read(data)) >= 0) {
                    buffered.write(data, 0, read);
                }
            }
            return new JSONObject(
                new String(buffered.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.i(TAG, "No answer from GitHub to " + request + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    // The latest release when it is ahead of the build made from commit
    // `commit`; null otherwise, and always for debug builds or an empty
    // commit.
    static Release check(Context context, String commit) {
        if (commit.isEmpty()
            || (context.getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return null;

        // Drops the APK of an earlier download.
        apk(context).delete();

        JSONObject latest = ask("/releases/latest");
        if (latest == null) return null;

        var release = new Release();
        release.name = text(latest, "name");
        release.notes = text(latest, "body_html");

        var assets = latest.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            var asset = assets.optJSONObject(i);
            String name = asset == null ? "" : text(asset, "name");
            if (!name.endsWith(ZIP_ENDING)) continue;
            // A zip named for this build's commit means this build is the release.
            if (name.contains(commit.substring(0, Math.min(commit.length(),
                8)))) return null;
            release.zip = text(asset, "browser_download_url");
        }
        if (release.zip.isEmpty()) return null;

        String tag = text(latest, "tag_name");
        var comparison = ask("/compare/" + commit + "..." + tag);
        if (comparison == null
            || !text(comparison, "status").equals("ahead")) return null;
        Log.i(TAG, "Release " + tag + " is ahead of this build");
        return release;
    }

    static final class Release {
        String name;
        String notes;
        String zip = "";
    }

    // A download seen from the outside: how much there is, how much has come
    // so far, and whether it was stopped. `size` is -1 while it is not known.
    static final class Download {
        volatile long size = -1;
        volatile long received;
        volatile boolean stopped;
    }

    // Cancellable: `stopped` is looked at on every piece written.
    //
    // False unless the whole APK was written.
    static boolean download(Context context, Release release, Download progress) {
        HttpURLConnection connection = null;
        try {
            connection = open(release.zip);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + connection.getResponseCode());
            }
            progress.size = connection.getContentLengthLong();

            try (var zip = new ZipInputStream(
                new Counted(connection.getInputStream(), progress))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName()
                        .endsWith(APK_ENDING)) break;
                }
                if (entry == null) throw new IOException("no APK in the zip");

                try (var output = new FileOutputStream(apk(context))) {
                    byte[] data = new byte[65536];
                    int read;
                    while ((read = zip.read(data)) >= 0) {
                        if (progress.stopped) return false;
                        output.write(data, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "The update's download ended: " + e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Counts the compressed bytes as they are read, to be put against the
    // `Content-Length`.
    private static final class Counted extends FilterInputStream {
        private final Download progress;

        Counted(InputStream raw, Download progress) {
            super(raw);
            this.progress = progress;
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            if (read >= 0) progress.received++;
            return read;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int read = super.read(buffer, offset, count);
            if (read > 0) progress.received += read;
            return read;
        }
    }

    // Opens the downloaded APK in the system's installer, with read access to it.
    static void install(Activity activity) {
        activity.startActivity(
            new Intent(Intent.ACTION_VIEW)
                .setDataAndType(APK, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
