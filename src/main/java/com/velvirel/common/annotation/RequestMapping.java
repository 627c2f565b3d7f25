/*
 * Binds a public controller method to a path and an HTTP method, GET by default; one path may
 * carry several methods.
 */
package com.velvirel.common.annotation;

import com.velvirel.common.http.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由: value 为路径, 可写正则分组作为路径变量, 如 "/users/(\\d+)"
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestMapping {

    String value();

    HttpMethod method() default HttpMethod.GET;
}
