/*
 * Static JSON helpers that share one Jackson ObjectMapper. Each method creates the mapper through
 * init on first use. Unknown JSON properties are ignored when reading instead of failing.
 */
package com.velvirel.web.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SerializationUtil {

    private static ObjectMapper objectMapper;

    /**
     * Each call replaces the mapper, so calling it again discards the previous instance.
     */
    public synchronized static void init() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A String comes back unchanged, so "hi" stays hi with no quotes. A Number goes through
     * String.valueOf, for example 42 gives "42". If serialization fails, this returns toString()
     * instead of throwing.
     */
    public static String toJsonOrString(@NotNull Object msg) {
        if (objectMapper == null) {
            init();
        }
        if (msg instanceof java.lang.String) {
            return (String) msg;
        } else if (msg instanceof java.lang.Number) {
            return String.valueOf(msg);
        } else if (msg.getClass().isPrimitive()) {
            return String.valueOf(msg);
        } else {
            try {
                return objectMapper.writeValueAsString(msg);
            } catch (JsonProcessingException e) {
                return msg.toString();
            }
        }
    }

    /**
     * Unlike toJsonOrString, this quotes Strings, so "hi" becomes "\"hi\"", and it lets
     * serialization errors propagate.
     */
    public static String toJson(@NotNull Object msg) throws JsonProcessingException {
        if (objectMapper == null) {
            init();
        }
        return objectMapper.writeValueAsString(msg);
    }

    public static byte[] toJsonByteArr(@NotNull Object msg) throws JsonProcessingException {
        if (objectMapper == null) {
            init();
        }
        return objectMapper.writeValueAsBytes(msg);
    }

    /**
     * Jackson detects the byte encoding itself. Malformed input throws IOException.
     */
    public static <T> T fromJson(@NotNull byte[] data, Class<T> clazz) throws IOException {
        if (objectMapper == null) {
            init();
        }
        return objectMapper.readValue(data, clazz);
    }

    public static <T> T fromJson(@NotNull String json, Class<T> clazz) throws IOException {
        if (objectMapper == null) {
            init();
        }
        return objectMapper.readValue(json, clazz);
    }
}
