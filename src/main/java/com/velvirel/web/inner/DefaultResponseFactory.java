/*
 * Builds DefaultResponseBody payloads that describe a throwable.
 */
package com.velvirel.web.inner;

import com.velvirel.common.inner.DefaultResponseBody;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * 内部支持的响应构造类
 */
public class DefaultResponseFactory {

    /**
     * Combines the status code, the throwable's message and the reason phrase. For NOT_FOUND this
     * gives status 404 and data "Not Found".
     */
    public static DefaultResponseBody create(Throwable throwable, HttpResponseStatus status) {
        return new DefaultResponseBody.Builder()
                .status(status.code())
                .msg(throwable.getMessage())
                .data(status.reasonPhrase()).build();
    }

    /**
     * Sets only the message; every other field keeps the builder's default.
     */
    public static DefaultResponseBody error5XX(Throwable throwable) {
        return new DefaultResponseBody.Builder()
                .msg(throwable.getMessage()).build();
    }

}
