/*
 * Immutable status, message and data triple built through the nested Builder. build copies the
 * builder's current values, so the builder can be changed and reused without altering bodies
 * already built.
 */
package com.velvirel.common.inner;

/**
 * 默认响应体 {"status":…,"msg":…,"data":…}
 */
public class DefaultResponseBody {

    private final int status;

    private final String msg;

    private final Object data;

    private DefaultResponseBody(Builder builder) {
        this.status = builder.status;
        this.msg = builder.msg;
        this.data = builder.data;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public static class Builder {

        /**
         * Fields left unset stay at 0 and null when build is called.
         */
        private int status;

        private String msg;

        private Object data;

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder msg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public DefaultResponseBody build() {
            return new DefaultResponseBody(this);
        }
    }
}
