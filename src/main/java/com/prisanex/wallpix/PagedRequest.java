package com.prisanex.wallpix;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Request whose result bundles the body text with the response headers, so callers can read paging
 * headers such as "pages".
 */
public class PagedRequest extends com.android.volley.Request {

    public static class PagedResponse {
        String body;
        Map<String, String> headers;

    }

    private com.android.volley.Response.Listener<PagedResponse> listener;

    public PagedRequest(int method, String url,
                        com.android.volley.Response.Listener<PagedResponse> listener,
                        com.android.volley.Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected com.android.volley.Response<PagedResponse> parseNetworkResponse(NetworkResponse response) {
        String data;
        try {
            data = new String(response.data,
                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the declared charset is unsupported.
            data = new String(response.data);
        }

        // Encapsulate the parsed content(body) and response headers
        // in a single Response object
        PagedResponse resp = new PagedResponse();
        resp.headers = response.headers;
        resp.body = data;

        return com.android.volley.Response.success(
                resp, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

protected void notifyListener(PagedResponse response) {
    listener.onResponse(response);
}

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((PagedResponse) response);
    }
}
