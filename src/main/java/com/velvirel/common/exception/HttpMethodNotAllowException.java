/*
 * Unchecked exception for a method a path does not allow.
 */
package com.velvirel.common.exception;

public class HttpMethodNotAllowException extends RuntimeException {

    public HttpMethodNotAllowException(String message) {
        super(message);
    }
}
