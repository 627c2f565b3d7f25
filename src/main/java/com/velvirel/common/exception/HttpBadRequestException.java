/*
 * Unchecked exception for a bad request, holding only a message.
 */
package com.velvirel.common.exception;

public class HttpBadRequestException extends RuntimeException {

    public HttpBadRequestException(String message) {
        super(message);
    }
}
