/*
 * Callback that turns any throwable into a value of type T.
 */
package com.velvirel.common.http;

public interface ExceptionHandler<T> {

    T onThrowable(Throwable throwable);
}
