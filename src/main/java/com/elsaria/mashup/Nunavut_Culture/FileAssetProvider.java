/*
 * Serves read-only files from the app's assets through content URIs whose path, minus the leading
 * slash, is the asset name. openAssetFile and openTypedAssetFile open the asset as a file
 * descriptor, and query opens it only to read its length. It then returns a one-row cursor
 * describing the file. Every URI is reported as image/jpeg, and insert, update and delete change
 * nothing. The AssetManager is taken in onCreate, which the platform calls before any of these
 * methods.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and shared by every open and query call.
     */
    private AssetManager assetManager;

    /**
     * Formats the URI into an app string resource so both open methods fail with the same message.
     */
    private static String getOpenErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every URI, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String file = uri.getPath().substring(1); // get rid of the leading "/"
        if (file == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            // openFd throws IOException when the asset is missing or stored compressed; it is
            // rethrown as FileNotFoundException, the only checked exception this method may throw.
            return assetManager.openFd(file);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException  {
        String file = uri.getPath().substring(1); // get rid of the leading "/"
        if (file == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            return assetManager.openFd(file);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A query includes file size reported by AssetFileDescriptor.getLength().
        // We open it and close it to get the file length
        String file = uri.getPath().substring(1); // get rid of the leading "/"

        // Stays 0 when the asset cannot be opened or has no length, which changes the columns
        // built below.
        long size = 0;
        if (file != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(file);
                if (afd != null) {
                    size = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (IOException ignore) {
            }
        }

        String[] projectionUsed;
        // A zero size drops the SIZE column entirely rather than reporting 0. For example, a
        // missing asset gives three columns: name, MIME type and data.
        if (size == 0) {
            projectionUsed = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        } else {
            projectionUsed = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        }

        MatrixCursor cursor = new MatrixCursor(projectionUsed);
        if (size == 0) {
            // The last path segment fills both the display name and the DATA column; the caller's
            // projection is ignored.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
