/*
 * Request filter that admits a request only when the Host header, with any trailing port removed,
 * equals a listed address or fully matches one of the compiled patterns. Otherwise it throws a
 * forbidden exception; on success it returns the raw Host value.
 */
package com.velvirel.web.filter;

import com.velvirel.common.exception.HttpForbiddenException;
import com.velvirel.web.http.Filter;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 基于域的IP拦截器
 * <p>
 * 可配置全匹配IP和正则表达式
 */
public class IPFilter extends Filter {

    private List<String> ipList = new ArrayList<>();

    private List<Pattern> ipPattern = new ArrayList<>();

    public IPFilter() {

    }

    public IPFilter(List<String> ipList) {
        this.ipList.addAll(ipList);
    }

    public IPFilter(List<String> ipList, List<String> ipPatternStr) {
        this.ipList.addAll(ipList);

        for (String patternStr : ipPatternStr) {
            Pattern compile = Pattern.compile(patternStr);
            ipPattern.add(compile);
        }
    }

    @Override
    public Object filter(HttpHeaders httpHeaders) throws Exception {
        if (httpHeaders == null) {
            // Missing headers are rejected outright rather than checked.
            throw new HttpForbiddenException("403");
        }
        String host = httpHeaders.get("HOST");
        String ip = host == null ? "" : host.replaceFirst(":\\d+$", "");
        if (!ipList.contains(ip) && ipPattern.stream().noneMatch(pattern -> pattern.matcher(ip).matches())) {
            throw new HttpForbiddenException(host);
        }
        return host;
    }


    public void addIp(String... ip) {
        ipList.addAll(Arrays.asList(ip));
    }

    /**
     * Patterns are compiled here, so an invalid one fails at registration.
     */
    public void addPattern(String... patterns) {
        for (String pattern : patterns) {
            Pattern compile = Pattern.compile(pattern);
            ipPattern.add(compile);
        }
    }
}
