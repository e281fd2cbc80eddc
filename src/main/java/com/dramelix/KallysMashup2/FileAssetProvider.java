/*
 * Opens a file in the app's assets for a content URI and returns a descriptor for it, with the
 * MIME type guessed from the file's extension. The row methods are stubs because no table is kept.
 */
package com.dramelix.KallysMashup2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's asset files read-only: content://&lt;authority&gt;/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // openAssetFile may only throw FileNotFoundException, so any I/O failure is rethrown
            // as one with the same message.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the extension alone, for example a.png gives image/png, and an
        // unknown extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    // Only files are served: no rows to query or change.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
