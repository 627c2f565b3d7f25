/*
 * Turns any throwable raised while serving a request into a full HTTP response. It logs the error,
 * maps the exception type to a status code, wraps the throwable and status in a default response
 * body, and writes that body as UTF-8 JSON. If JSON serialization fails, a string form of the body
 * is sent as plain text instead.
 */
package com.velvirel.web.handler;

import com.velvirel.common.exception.HttpBadRequestException;
import com.velvirel.common.exception.HttpForbiddenException;
import com.velvirel.common.exception.HttpMethodNotAllowException;
import com.velvirel.common.exception.HttpNotFoundException;
import com.velvirel.common.exception.UnsupportedMediaTypeException;
import com.velvirel.common.http.ExceptionHandler;
import com.velvirel.common.inner.DefaultResponseBody;
import com.velvirel.web.config.SupportConfig;
import com.velvirel.web.inner.DefaultResponseFactory;
import com.velvirel.web.util.SerializationUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler implements ExceptionHandler<DefaultFullHttpResponse> {

    private static final Logger logger = LoggerFactory.getLogger(DefaultExceptionHandler.class);


    @Override
    public DefaultFullHttpResponse onThrowable(Throwable throwable) {

        // Every throwable is logged with its stack trace before mapping.
        logger.error(throwable.getMessage(), throwable);

        HttpResponseStatus status;
        // Only the throwable's own type is tested, not its cause, so an InvocationTargetException
        // maps to 400 whatever it wraps.
        if (throwable instanceof InvocationTargetException) {
            status = HttpResponseStatus.BAD_REQUEST;
        } else if (throwable instanceof HttpBadRequestException) {
            status = HttpResponseStatus.BAD_REQUEST;
        } else if (throwable instanceof HttpMethodNotAllowException) {
            status = HttpResponseStatus.METHOD_NOT_ALLOWED;
        } else if (throwable instanceof UnsupportedMediaTypeException) {
            status = HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE;
        } else if (throwable instanceof HttpForbiddenException) {
            status = HttpResponseStatus.FORBIDDEN;
        } else if (throwable instanceof HttpNotFoundException) {
            status = HttpResponseStatus.NOT_FOUND;
        } else {
            status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
        }

        // The response uses the globally configured HTTP version.
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(SupportConfig.SUPPORT_HTTP_VERSION, status);
        DefaultResponseBody defaultResponseBody = DefaultResponseFactory.create(throwable, status);
        String resultData;
        try {
            resultData = SerializationUtil.toJson(defaultResponseBody);
            response.headers().add(HttpHeaderNames.CONTENT_TYPE, "application/json;charset=UTF-8");
        } catch (JsonProcessingException e) {
            // The fallback switches the content type so the text is not labelled as JSON.
            resultData = SerializationUtil.toJsonOrString(defaultResponseBody);
            // to string
            response.headers().add(HttpHeaderNames.CONTENT_TYPE, "text/plain");
        }
        // The string is encoded to UTF-8 bytes and appended to the response's content buffer.
        response.content().writeBytes(Unpooled.copiedBuffer(resultData, CharsetUtil.UTF_8));
        return response;
    }

}
