/*
 * HTTP methods a route can declare; fromType matches names exactly, case included, so get or BREW
 * give null.
 */
package com.velvirel.common.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

    /**
     * @return 请求方法名对应的常量, 不支持的方法返回 null
     */
    public static HttpMethod fromType(String type) {
        for (HttpMethod method : values()) {
            if (method.name().equals(type)) {
                return method;
            }
        }
        return null;
    }
}
