package com.dordator.fillet;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * A POST whose body is the photo bytes exactly as given. URL, method and organization are passed to
 * FilletStringRequest.
 */
public final class PhotoUploadRequest extends FilletStringRequest {
    final byte[] body;

    PhotoUploadRequest(
            String url,
            byte[] body,
            String organizationID,
            Response.Listener<String> listener,
            final Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, organizationID, listener, errorListener);
        this.body = body;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    @Override
    public byte[] getBody() {
        return body;
    }

    /**
     * The base's headers less its gzip header, since the body is sent as it is.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        headers.remove("Content-Encoding");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "image/jpeg";
    }
}
