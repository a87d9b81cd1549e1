/*
 * Keeps rows in a one-table SQLite database named after the subclass's table, and serves
 * content-resolver queries, inserts, updates and deletes on it. Subclasses supply only the table
 * and oid column names. Every call opens the writable database through the helper built in
 * onCreate. When the URI carries an oid, getSelection and getSelectionArgs narrow the call to that
 * row. After a change, notifyChange tells observers of the request URI, and query registers its
 * cursors on that same URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one table whose rows are identified by an oid column. content://authority/name/ addresses
 * the whole table and content://authority/name/oid the row with that oid.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private SQLiteOpenHelper openHelper;

    public abstract String getTableName();

    public abstract String getOidColumn();

    public static Uri.Builder getUri(String authority, String path, String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(name).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        // The table keeps a request to try again.
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn()
                        + " TEXT PRIMARY KEY, url TEXT, method TEXT, body TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Even reads open the writable database; with an oid in the URI, only that row can match,
        // combined with any caller selection.
        Cursor cursor = openHelper.getWritableDatabase().query(getTableName(), projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate oid in the primary key;
        // then nothing is notified and null is returned.
        if (openHelper.getWritableDatabase().insert(getTableName(), null, values) < 0) {
            return null;
        }
        notifyChange(uri);
        // The row URI is built from the oid in the values, not from the request URI, and its name
        // comes from the first path segment of the request.
        return getUri(uri.getAuthority(), values.getAsString(getOidColumn()), uri.getPathSegments().get(0)).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(getTableName(), values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(getTableName(),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * @return the oid that follows the name in the URI, or null for the whole table
     */
    private static String getOid(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : null;
    }

    private String getSelection(Uri uri, String selection) {
        if (getOid(uri) == null) {
            return selection;
        }
        String byOid = getOidColumn() + " = ?";
        // With oid column oid and selection "method = ?", this gives "oid = ? AND (method = ?)";
        // the parentheses keep an OR in the caller's clause from escaping the oid test.
        return TextUtils.isEmpty(selection) ? byOid : byOid + " AND (" + selection + ")";
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        String oid = getOid(uri);
        if (oid == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The oid goes first because its placeholder is the first one in the clause that
        // getSelection builds.
        args.add(oid);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
