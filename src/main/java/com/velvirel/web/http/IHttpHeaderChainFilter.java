/*
 * Contract for a check that inspects request headers and may throw.
 */
package com.velvirel.web.http;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;

public interface IHttpHeaderChainFilter {
    void filter(HttpHeaders httpHeaders) throws IOException;
}
