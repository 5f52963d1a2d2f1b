package com.prisanex.wallpix;

import c.a.a.k;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Request whose result bundles the body text with the response headers, so callers can read paging
 * headers such as "pages".
 */
public class PagedRequest extends c.a.a.m {

    public static class PagedResponse {
        String body;
        Map<String, String> headers;

    }

    private c.a.a.o.b_2<PagedResponse> listener;

    public PagedRequest(int method, String url,
                        c.a.a.o.b_2<PagedResponse> listener,
                        c.a.a.o.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected c.a.a.o<PagedResponse> R(k response) {
        String data;
        try {
            data = new String(response.a,
                    c.a.a.v.g_2.d(response.b));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the declared charset is unsupported.
            data = new String(response.a);
        }

        // Encapsulate the parsed content(body) and response headers
        // in a single Response object
        PagedResponse resp = new PagedResponse();
        resp.headers = response.b;
        resp.body = data;

        return c.a.a.o.c(
                resp, c.a.a.v.g_2.c(response));
    }

protected void notifyListener(PagedResponse response) {
    listener.onResponse(response);
}

    @Override
    protected void k(Object response) {
        notifyListener((PagedResponse) response);
    }
}
