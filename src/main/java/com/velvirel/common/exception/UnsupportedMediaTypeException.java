/*
 * Unchecked exception for a request content type that is refused.
 */
package com.velvirel.common.exception;

public class UnsupportedMediaTypeException extends RuntimeException {

    public UnsupportedMediaTypeException(String message) {
        super(message);
    }
}
