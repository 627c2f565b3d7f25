/*
 * Reflection helpers giving zero values for parameter types and converting request strings into
 * simple typed values, with blank strings falling back to those zero values.
 */
package com.velvirel.common.util;

import java.lang.reflect.Array;

public class ClassUtil {

    /**
     * @return 基本类型的默认值 (0 / false), 其它类型 null
     */
    public static Object getObjectDefaultValue(Class<?> clazz) {
        // A one-element primitive array starts at its type's zero value, which Array.get returns
        // boxed: int gives 0, boolean false.
        return clazz.isPrimitive() ? Array.get(Array.newInstance(clazz, 1), 0) : null;
    }

    public static Object[] getObjectArrayDefaultValue(Class<?>[] classes) {
        Object[] values = new Object[classes.length];
        for (int i = 0; i < classes.length; i++) {
            values[i] = getObjectDefaultValue(classes[i]);
        }
        return values;
    }

    /**
     * 字符串转为 String / 基本类型 / 包装类型, 空值取类型默认值
     */
    public static Object convertValueByClass(Class<?> clazz, String value) {
        if (clazz == String.class) {
            // Strings come back untouched, blank, null and untrimmed ones included.
            return value;
        }
        if (StringUtils.isBlank(value)) {
            // For example, a blank value gives 0 for int and null for Integer.
            return getObjectDefaultValue(clazz);
        }
        value = value.trim();
        if (clazz == int.class || clazz == Integer.class) {
            // Bad input throws NumberFormatException; " 42 " becomes 42 after trimming.
            return Integer.valueOf(value);
        } else if (clazz == long.class || clazz == Long.class) {
            return Long.valueOf(value);
        } else if (clazz == double.class || clazz == Double.class) {
            return Double.valueOf(value);
        } else if (clazz == float.class || clazz == Float.class) {
            return Float.valueOf(value);
        } else if (clazz == short.class || clazz == Short.class) {
            return Short.valueOf(value);
        } else if (clazz == byte.class || clazz == Byte.class) {
            return Byte.valueOf(value);
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (clazz == char.class || clazz == Character.class) {
            // Only the first character is kept: "xyz" gives 'x'.
            return value.charAt(0);
        }
        throw new IllegalArgumentException("unsupported type " + clazz.getName());
    }
}
