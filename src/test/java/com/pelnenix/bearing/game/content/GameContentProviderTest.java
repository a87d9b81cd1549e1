/*
 * Exercises GameContentProvider through the application's ContentResolver: returned insert URIs,
 * update and delete counts, all-or-nothing bulk insert, getType for update URIs, refusal of an
 * unknown table, and change notification. row builds values with an oid and a name. names reads a
 * table's names ordered by _id and joins them with commas, so each assertion compares one string.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertReturnsTheRowUriAndItemUriReachesItsTable() {
        Uri player = GameContentProvider.getUri("player");
        // The returned URI ends in the new row's _id, 1 for the first row of a fresh table, not in
        // its oid p1.
        assertEquals(Uri.withAppendedPath(player, "1"), resolver.insert(player, row("p1", "Ann")));
        assertEquals("Ann", names(player));

        Uri achievements = GameContentProvider.getUri("achievements");
        // The insert URI ends in 3, yet the returned URI ends in 1, so the trailing segment of an
        // insert URI does not choose the row id.
        assertEquals(Uri.withAppendedPath(achievements, "1"),
                resolver.insert(Uri.withAppendedPath(achievements, "3"), row("a1", "First")));
        assertEquals("First", names(achievements));
    }

    @Test
    public void updateAndDeleteReturnTheirCountsAndAFailedDeleteReturnsZero() {
        Uri progress = GameContentProvider.getUri("player_progress");
        resolver.insert(progress, row("g1", "start"));
        resolver.insert(progress, row("g2", "start"));

        ContentValues values = new ContentValues();
        values.put("name", "level 2");
        // The update URI reaches the same table; the selection matches only g2, so the count is 1
        // and g1 keeps its name.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player_progress"), values,
                "oid = ?", new String[]{"g2"}));
        assertEquals("start,level 2", names(progress));

        // A clause naming a missing column makes the delete fail, and the provider reports that as
        // 0 rows instead of throwing.
        assertEquals(0, resolver.delete(progress, "no_such_column = 1", null));
        assertEquals(2, resolver.delete(progress, null, null));
        assertEquals("", names(progress));
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        Uri categories = GameContentProvider.getUri("categories");
        assertEquals(2, resolver.bulkInsert(categories, new ContentValues[]{row("c1", "A"), row("c2", "B")}));

        // c1 already exists, so the second batch throws and its c3 row is not kept either, leaving
        // only A and B.
        assertThrows(SQLiteConstraintException.class, () ->
                resolver.bulkInsert(categories, new ContentValues[]{row("c3", "C"), row("c1", "again")}));
        assertEquals("A,B", names(categories));
    }

    @Test
    public void typesOfUpdateUrisAndUnknownUriIsRefused() {
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        // A plain table URI has no type; only update URIs have one.
        assertNull(resolver.getType(GameContentProvider.getUri("player")));

        assertThrows(IllegalArgumentException.class, () ->
                resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }

    @Test
    public void observerOfTheRequestUriHearsAnInsert() {
        Uri gameInfo = GameContentProvider.getUri("game_info");
        final Uri[] heard = new Uri[1];
        resolver.registerContentObserver(gameInfo, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                heard[0] = uri;
            }
        });
        resolver.insert(gameInfo, row("i1", "Info"));
        // Hearing the table URI shows the insert notifies with the request URI, not with the URI
        // of the new row.
        assertEquals(gameInfo, heard[0]);
    }

    private static ContentValues row(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        return values;
    }

    private String names(Uri uri) {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"name"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                names.append(names.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return names.toString();
    }
}
