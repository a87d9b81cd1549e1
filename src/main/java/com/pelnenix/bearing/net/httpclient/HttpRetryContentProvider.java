/*
 * Supplies the table name and object id column that EventBasedContentProvider uses. It builds URIs
 * by passing its authority, the path and "httpRetry" to the inherited getUri.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(@NonNull String path) {
        return getUri("com.pelnenix.app0sYA9QIofJ.httpretry.provider", path, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

}
