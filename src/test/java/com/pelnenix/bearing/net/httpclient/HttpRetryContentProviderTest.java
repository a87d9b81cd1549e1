/*
 * Exercises HttpRetryContentProvider through the ContentResolver, using a whole-table URI and a
 * row URI for oid r1 built once. request builds values with an oid, a url and a method. rows reads
 * oid and method pairs ordered by oid and joins them with commas. The tests check that a row URI
 * narrows query, update and delete to that row, and that a duplicate oid is refused.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Built with an empty oid, this is used as the whole-table URI: queries on it return every
     * row.
     */
    private final Uri table = HttpRetryContentProvider.getUri("").build();

    private final Uri r1 = HttpRetryContentProvider.getUri("r1").build();

    @Test
    public void requestsAreKeptAndAddressedByTheirOid() {
        assertEquals(Uri.parse("content://com.pelnenix.app0sYA9QIofJ.httpretry.provider/httpRetry/r1"),
                resolver.insert(table, request("r1", "GET")));
        assertEquals(HttpRetryContentProvider.getUri("r2").build(), resolver.insert(table, request("r2", "POST")));
        assertEquals("r1 GET,r2 POST", rows(table));
        assertEquals("r1 GET", rows(r1));

        ContentValues values = new ContentValues();
        values.put("method", "PUT");
        // Through the row URI with no selection, only r1 changes, so the count is 1 and r2 keeps
        // POST.
        assertEquals(1, resolver.update(r1, values, null, null));
        assertEquals("r1 PUT,r2 POST", rows(table));

        assertEquals(1, resolver.delete(r1, null, null));
        assertEquals("r2 POST", rows(table));
    }

    @Test
    public void insertOfAnExistingOidFailsWithoutAddingARow() {
        resolver.insert(table, request("r1", "GET"));
        // The second insert repeats oid r1, so the provider returns null and the first row keeps
        // GET.
        assertNull(resolver.insert(table, request("r1", "POST")));
        assertEquals("r1 GET", rows(table));
    }

    private static ContentValues request(String oid, String method) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", "https://example.com/api");
        values.put("method", method);
        return values;
    }

    private String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"oid", "method"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                rows.append(rows.length() > 0 ? "," : "").append(cursor.getString(0)).append(' ').append(cursor.getString(1));
            }
        }
        return rows.toString();
    }
}
