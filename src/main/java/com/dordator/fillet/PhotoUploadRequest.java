package com.dordator.fillet;

import com.android.volley.Request;
import com.android.volley.Response;

import common.SnapshotRequestBase;

/**
 * A POST whose body is the photo bytes exactly as given. URL, method and API key are passed to
 * SnapshotRequestBase.
 */
public final class PhotoUploadRequest extends SnapshotRequestBase {
    final byte[] body;

    PhotoUploadRequest(
            String url,
            byte[] body,
            String apiKey,
            Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, apiKey, listener, errorListener);
        this.body = body;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    @Override
    public byte[] getBody() {
        return body;
    }
}
