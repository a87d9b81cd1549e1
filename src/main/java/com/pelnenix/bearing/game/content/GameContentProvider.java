/*
 * Exposes the game's SQLite tables through a content provider. A static UriMatcher turns each
 * incoming URI into a table name, and query, insert, update, delete and bulkInsert run the
 * matching SQLite call on the shared writable database from GameDatabaseHelper. Each data
 * operation resolves the table first, so an unmatched URI throws IllegalArgumentException before
 * the database is touched. Writes that change rows notify observers of the URI they were called
 * with, and query registers its cursor on its own URI so those notifications can reach it.
 * onCreate must run before any data call, because it sets the static helper.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {

    private static final String TAG = "GameContentProvider";

    private static final String AUTHORITY = "com.pelnenix.app0sYA9QIofJ.game.provider";

    /**
     * Static, so every provider instance shares the helper created by the latest onCreate; it
     * stays null until onCreate runs.
     */
    private static GameDatabaseHelper database;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes 1xx are collection paths, 2xx the same tables with a numeric id segment, and 3xx the
     * update paths; getTableName maps every code back to a table name.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int CATEGORIES = 101;
    private static final int GAME_INFO = 102;
    private static final int RULE_ACTIONS = 103;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER = 105;
    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    private static final int PLAYER_UPDATE = 305;
    private static final int ACHIEVEMENTS_ID = 200;
    private static final int CATEGORIES_ID = 201;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS_ID = 203;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_ACTIONS_ID = 206;

    static {
        // Each table gets a collection path and an item path whose # matches one numeric segment,
        // e.g. game/achievements/ and game/achievements/42; only player_progress and player also
        // get a game/update/ path.
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);
    }

    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName) {
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }

    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    /**
     * Only player_progress and player have update paths registered, so the same call with another
     * table gives a URI that getTableName rejects.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        String tableName = getTableName(uri);
        // The writable database is used for reads as well.
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        // When the holder is a platform SQLiteDatabase, the call goes through the static
        // SQLiteInstrumentation wrapper; otherwise the holder's own method runs. The cast goes via
        // Object because the two types are unrelated at compile time. Every data method repeats
        // this split.
        if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            cursor = sqliteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqliteDatabase, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Ties the cursor to this URI so that a notifyChange on it from the write methods
                // below tells the cursor's observers that the data changed.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update URIs report a type; every other URI, matched or not, gives null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE: {
                return "playerProgressUpdateType";
            }
            case PLAYER_UPDATE: {
                return "playerUpdateType";
            }
            default: {
                break;
            }
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        long id = 0;
        // An item URI resolves to the same table as its collection URI. Its id segment is not used
        // here or in the other methods, so delete and update rely only on the caller's selection.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            id = sqliteDatabase.insert(tableName, null, contentValues);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqliteDatabase, tableName, null, contentValues);
        }

        Uri returnUri = Uri.EMPTY;

        if (id >= 0) {
            returnUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        // Any exception is logged and swallowed, leaving count at 0, so a failed delete looks to
        // the caller like one that matched no rows.
        try {
            if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
                count = sqliteDatabase.delete(tableName, selection, selectionArgs);
            } else {
                count = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqliteDatabase, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();

        if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
            count = sqliteDatabase.update(tableName, values, selection, selectionArgs);
        } else {
            count = SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqliteDatabase, tableName, values, selection, selectionArgs);
        }

        // When zero rows are affected, no notification is sent.
        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int rowsInserted = 0;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqliteDatabase = database.getWritableDatabase();
        // All rows go in one transaction. If insertOrThrow throws, the finally block ends the
        // transaction without setTransactionSuccessful, so every row from this call is rolled back
        // and the exception reaches the caller.
        sqliteDatabase.beginTransaction();
        try {
            for (ContentValues value : values) {
                long id = 0;
                if (!((Object) sqliteDatabase instanceof SQLiteDatabase)) {
                    id = sqliteDatabase.insertOrThrow(tableName, null, value);
                } else {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqliteDatabase, tableName, null, value);
                }
                // A negative id stops the loop; rows already inserted are still committed and
                // counted in the return value.
                if (id < 0) {
                    break;
                }
                rowsInserted++;
            }
            if (rowsInserted >= 0) {
                sqliteDatabase.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            // Commits only if setTransactionSuccessful ran before it; otherwise the transaction is
            // rolled back.
            sqliteDatabase.endTransaction();
        }
        return rowsInserted;
    }

    private String getTableName(final Uri uri) {
        // Item and update codes map to the same tables as their collection codes; only the URIs
        // registered in the static block reach a table.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS: {
                return "achievements";
            }
            case CATEGORIES: {
                return "categories";
            }
            case GAME_INFO: {
                return "game_info";
            }
            case RULE_ACTIONS: {
                return "rule_actions";
            }
            case PLAYER_PROGRESS: {
                return "player_progress";
            }
            case PLAYER: {
                return "player";
            }
            case PLAYER_ACTIONS: {
                return "player_actions";
            }
            case PLAYER_PROGRESS_UPDATE: {
                return "player_progress";
            }
            case PLAYER_UPDATE: {
                return "player";
            }
            case ACHIEVEMENTS_ID: {
                return "achievements";
            }
            case CATEGORIES_ID: {
                return "categories";
            }
            case GAME_INFO_ID: {
                return "game_info";
            }
            case RULE_ACTIONS_ID: {
                return "rule_actions";
            }
            case PLAYER_PROGRESS_ID: {
                return "player_progress";
            }
            case PLAYER_ID: {
                return "player";
            }
            case PLAYER_ACTIONS_ID: {
                return "player_actions";
            }
            default: {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // Returns null before the provider is attached to a Context, and callers then skip
        // notification.
        return getContext() == null ? null : getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                // Passing a null observer means no observer is excluded from the notification.
                resolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException cme) {
                // notifyChange can throw a ConcurrentModificationException; it is ignored.
            }
        }
    }
}
