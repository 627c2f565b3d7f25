/*
 * Web application context whose lifecycle hooks do nothing and which resolves a request URL to its
 * per-method handler mappings, first by exact key and then by treating each registered key as a
 * regular expression.
 */
package com.velvirel.web.context;

import com.velvirel.common.context.AbstractNtApplicationContext;
import com.velvirel.common.http.HttpMethod;
import com.velvirel.common.inner.UrlInnerExchange;
import com.velvirel.common.mapping.UrlMapping;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NtWebApplicationContext extends AbstractNtApplicationContext {


    @Override
    protected void beforeContainerInit(String[] args, Object[] primaryClass) {
    }

    @Override
    protected void afterContainerInit(String[] args, Object[] primaryClass) {
    }


    @Override
    public UrlInnerExchange matchUrlMapping(String url) {
        if (urlMapping == null) {
            return null;
        }
        // An exact hit carries no pattern key.
        Map<HttpMethod, UrlMapping> httpMethodUrlMappingMap = urlMapping.get(url);
        if (httpMethodUrlMappingMap != null) {
            return new UrlInnerExchange(url, null, httpMethodUrlMappingMap);
        } else {
            /*  @PathVariable  正则匹配模式   */
            Set<String> keySet = urlMapping.keySet();
            String findKey = null;
            // Each key is compiled on every call and must match the whole URL, and the first match
            // in the map's iteration order wins; for example, the key /user/(\d+) matches
            // /user/42.
            for (String keyUrl : keySet) {
                Pattern pattern = Pattern.compile(keyUrl);
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches()) {
                    findKey = keyUrl;
                    break;
                }
            }
            if (findKey != null) {
                return new UrlInnerExchange(url, findKey, urlMapping.get(findKey));
            }
        }
        return null;
    }


}
