/*
 * Pairs a controller instance with one of its handler methods, the unit stored per path and method
 * in the route table.
 */
package com.velvirel.common.mapping;

import java.lang.reflect.Method;

/**
 * 路由映射: 控制器实例与其处理方法
 */
public class UrlMapping {

    private final Object controller;

    private final Method method;

    private final Class<?>[] paramTypes;

    public UrlMapping(Object controller, Method method) {
        this.controller = controller;
        this.method = method;
        // Read once here because getParameterTypes copies the array on every call; the getter then
        // hands out this one shared array.
        this.paramTypes = method.getParameterTypes();
    }

    public Object getController() {
        return controller;
    }

    public Method getMethod() {
        return method;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes;
    }
}
