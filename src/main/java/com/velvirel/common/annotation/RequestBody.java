/*
 * Marks a handler parameter taken from the request body, which must be present unless required is
 * set to false.
 */
package com.velvirel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestBody {

    boolean required() default true;
}
