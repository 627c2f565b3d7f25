/*
 * Global mutable settings: the HTTP version stamped on built responses and the upload chunk size
 * in bytes.
 */
package com.velvirel.web.config;

import io.netty.handler.codec.http.HttpVersion;

public class SupportConfig {

    /**
     * 支持HTTP版本
     */
    public static HttpVersion SUPPORT_HTTP_VERSION = HttpVersion.HTTP_1_1;

    /**
     * 分片上传分片大小 byte
     */
    public static int CHUNK_SIZE = 8 * 1024;
}
