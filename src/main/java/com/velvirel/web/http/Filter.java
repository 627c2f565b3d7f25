/*
 * Abstract check that decides on a request from its headers alone.
 */
package com.velvirel.web.http;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * 请求过滤器: 返回即放行, 抛出异常即拒绝
 */
public abstract class Filter {

    public abstract Object filter(HttpHeaders httpHeaders) throws Exception;
}
