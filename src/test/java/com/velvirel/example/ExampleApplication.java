/*
 * Starts the example server on the port given first on the command line, or 8080 when there is
 * none.
 */
package com.velvirel.example;

import com.velvirel.web.NtingApplication;

/**
 * 示例: 启动后扫描本包, 找到 ExampleController
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NtingApplication.runSync(port, ExampleApplication.class);
    }
}
