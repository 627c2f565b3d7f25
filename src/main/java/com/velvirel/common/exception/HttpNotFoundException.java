/*
 * Unchecked exception for a path with no route, message only.
 */
package com.velvirel.common.exception;

public class HttpNotFoundException extends RuntimeException {

    public HttpNotFoundException(String message) {
        super(message);
    }
}
