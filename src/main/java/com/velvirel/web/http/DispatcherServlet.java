/*
 * Turns one aggregated Netty HTTP request into a call on a controller method. The two optional
 * header filters run first. Then the request path is matched against the application context's URL
 * mappings, and the HTTP method picks one mapping from the match. The body bytes and query
 * parameters are converted into arguments, and the method is invoked by reflection. Its return
 * value, or any exception, goes back to the caller to be written out.
 */
package com.velvirel.web.http;

import com.velvirel.common.context.AbstractNtApplicationContext;
import com.velvirel.common.exception.HttpMethodNotAllowException;
import com.velvirel.common.exception.HttpNotFoundException;
import com.velvirel.common.http.HttpMethod;
import com.velvirel.common.inner.UrlInnerExchange;
import com.velvirel.common.mapping.UrlMapping;
import com.velvirel.web.converter.ObjectConverter;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherServlet {

    private static Logger logger = LoggerFactory.getLogger(DispatcherServlet.class);

    /**
     * Optional header check run before routing; it stays null until setHttpHeaderFilter is called,
     * and null skips it.
     */
    private HttpHeaderFilter httpHeaderFilter;

    private AbstractNtApplicationContext applicationContext;

    private ObjectConverter objectConverter;

    /**
     * Second optional header check, run after httpHeaderFilter; null skips it.
     */
    private Filter filter;

    public DispatcherServlet(AbstractNtApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.objectConverter = new ObjectConverter();
    }

    /**
     * Order matters here: filters reject a request before any routing happens. A path that matches
     * nothing gives not-found before the verb is checked, so a known path with an unmapped verb
     * yields method-not-allowed instead. Exceptions thrown inside the controller come out wrapped
     * in InvocationTargetException.
     */
    public Object dispatcher(FullHttpRequest request) throws Exception {
        logger.trace("{}", request);
        HttpHeaders headers = request.headers();
        //请求头合法性检验
        if (httpHeaderFilter != null) {
            httpHeaderFilter.filter(headers);
        }
        if (filter != null) {
            filter.filter(headers);
        }
        //解析请求
        HttpMethod httpMethod = HttpMethod.fromType(request.method().name());
        String uri = request.uri();
        // rawPath drops the query string, so "/users?id=7" is routed as "/users" while the decoder
        // still carries id=7 on to the converter.
        QueryStringDecoder params = new QueryStringDecoder(uri);

        //匹配路由
        UrlInnerExchange exchange = applicationContext.matchUrlMapping(params.rawPath());
        //匹配不到路由 返回404
        if (exchange == null) {
            throw new HttpNotFoundException(uri);
        }
        UrlMapping urlMapping = exchange.getUrlMappingMap().get(httpMethod);
        if (urlMapping == null) {
            throw new HttpMethodNotAllowException(uri);
        }

        //解析请求体
        ByteBuf content = request.content();
        // Copies every readable byte, and readBytes advances the reader index. An empty body gives
        // a zero-length array.
        byte[] body = new byte[content.readableBytes()];
        content.readBytes(body);
        ReferenceCountUtil.refCnt(content);

        //进行映射
        Class<?>[] paramTypes = urlMapping.getParamTypes();
        Method method = urlMapping.getMethod();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // Parameter types and their annotations are paired by index. The decoder, body and matched
        // exchange are also passed so the converter can build one argument per parameter.
        Object[] convert = objectConverter.getObjectParams(paramTypes, parameterAnnotations, params, body, exchange);
        //反射调用方法
        return method.invoke(urlMapping.getController(), convert);
    }

    public AbstractNtApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setHttpHeaderFilter(HttpHeaderFilter chainFilter) {
        this.httpHeaderFilter = chainFilter;
    }
}
