/*
 * Read-only holder that carries a matched request path and its handlers per HTTP method from
 * matchUrlMapping to the code choosing the handler.
 */
package com.velvirel.common.inner;

import com.velvirel.common.http.HttpMethod;
import com.velvirel.common.mapping.UrlMapping;

import java.util.Map;

/**
 * 路由匹配结果: 请求路径, 匹配到的路由正则 (精确匹配时为 null) 与其各方法的映射
 */
public class UrlInnerExchange {

    private final String sourceUrl;

    private final String patternStr;

    /**
     * Keyed by HTTP method; a method absent here means the path matched but has no handler for it.
     */
    private final Map<HttpMethod, UrlMapping> urlMappingMap;

    public UrlInnerExchange(String sourceUrl, String patternStr, Map<HttpMethod, UrlMapping> urlMappingMap) {
        this.sourceUrl = sourceUrl;
        this.patternStr = patternStr;
        this.urlMappingMap = urlMappingMap;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getPatternStr() {
        return patternStr;
    }

    public Map<HttpMethod, UrlMapping> getUrlMappingMap() {
        return urlMappingMap;
    }
}
