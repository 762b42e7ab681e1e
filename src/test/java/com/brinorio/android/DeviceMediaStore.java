package com.brinorio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media store, as far as the platform uses it for the app: a camera output given as
 * a file is scanned into a content Uri (what the platform does for an app of this target SDK),
 * which the camera then opens to write the picture. Device registers it.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Scanned files by id. Ids are 1, 2, 3… in scan order.
     */
    private final Map<String, File> files = new HashMap<String, File>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only "scan_file" is answered. Every other call gets null.
        if (!"scan_file".equals(method)) {
            return null;
        }
        String id = Integer.toString(files.size() + 1);
        files.put(id, new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode string, such as "w" or "rw", is parsed and the scanned file opened directly.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as JPEG, the only thing the camera writes here.
        return "image/jpeg";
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
