/*
 * Unchecked exception for a refused request, holding only a message.
 */
package com.velvirel.common.exception;

public class HttpForbiddenException extends RuntimeException {

    public HttpForbiddenException(String message) {
        super(message);
    }
}
