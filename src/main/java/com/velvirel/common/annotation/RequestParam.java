/*
 * Names the query parameter a handler argument comes from, whether it must be present, and a
 * fallback value.
 */
package com.velvirel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {

    String value();

    boolean required() default true;

    String defaultValue() default "";
}
