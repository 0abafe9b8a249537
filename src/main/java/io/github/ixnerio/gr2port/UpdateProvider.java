/*
 * Every content request under this provider's authority gets the same file, the one Updater.apk
 * names for this context, opened read-only, and getType reports Updater.APK_TYPE whatever the uri.
 * The uri argument is never read. Query, insert, delete and update do nothing and return null or
 * zero.
 */
package io.github.ixnerio.gr2port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

// Serves the downloaded APK, read-only, to the installer that Updater opens on it.
public final class UpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return Updater.APK_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // If the APK is not there, ParcelFileDescriptor.open throws FileNotFoundException, which
        // passes straight on to the caller.
        return ParcelFileDescriptor.open(Updater.apk(getContext()),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
        String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
