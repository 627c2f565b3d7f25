/*
 * Immutable pairing of a handler's response body with extra headers to send with it, both kept as
 * given.
 */
package com.velvirel.web.http;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * 带响应头的返回值, body 为 File 时作为文件下载
 */
public class HttpEntity {

    private final Object body;

    private final HttpHeaders headers;

    public HttpEntity(Object body, HttpHeaders headers) {
        this.body = body;
        this.headers = headers;
    }

    public Object getBody() {
        return body;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
