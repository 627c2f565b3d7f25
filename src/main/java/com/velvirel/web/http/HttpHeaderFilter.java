/*
 * Accepts only requests whose Content-Type media type is exactly application/json and throws for
 * all others.
 */
package com.velvirel.web.http;

import com.velvirel.common.exception.UnsupportedMediaTypeException;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;

public class HttpHeaderFilter implements IHttpHeaderChainFilter {

    public static final String APPLICATION_JSON = "application/json";

    @Override
    public void filter(HttpHeaders httpHeaders) throws IOException {
        if (httpHeaders == null) {
            return;
        }
        // String.valueOf turns a missing header into "null", so a request without Content-Type is
        // rejected. "application/json; charset=UTF-8" is cut to "application/json" and passes. The
        // comparison is case-sensitive.
        String contentType = String.valueOf(httpHeaders.get("Content-Type")).split(";")[0].trim();
        if (!APPLICATION_JSON.equals(contentType)) {
            throw new UnsupportedMediaTypeException("only support application/json");
        }

    }
}
