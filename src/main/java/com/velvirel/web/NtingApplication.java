/*
 * Starts the web framework: it boots an application context from the given primary class and
 * command-line arguments, builds a dispatcher over that context with an optional request filter,
 * and starts a Netty HTTP server on the given port with an optional IP filter rule. The runAsync
 * variants run the same startup on a new thread named nting-web and only print any startup
 * exception, while runSync throws it to the caller.
 */
package com.velvirel.web;

import com.velvirel.web.context.NtWebApplicationContext;
import com.velvirel.web.handler.DefaultExceptionHandler;
import com.velvirel.web.http.DispatcherServlet;
import com.velvirel.web.http.Filter;
import com.velvirel.web.http.HttpServer;

import io.netty.handler.ipfilter.IpFilterRule;

/**
 * 框架启动入口
 */
public class NtingApplication {

    public static void runAsync(int httpPort, Class<?> primaryClass, String... args) {
        // Both nulls resolve to the five-argument overload, so this starts with no request filter
        // and no IP rule.
        runAsync(httpPort, primaryClass, null, null, args);
    }

    public static void runAsync(int httpPort, Class<?> primaryClass, IpFilterRule ipFilterRule, String... args) {
        Thread thread = new Thread(() -> {
            try {
                runSync(httpPort, primaryClass, null, ipFilterRule, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setName("nting-web");
        thread.start();
    }

    public static void runAsync(int httpPort, Class<?> primaryClass, Filter filter, IpFilterRule ipFilterRule, String... args) {
        Thread thread = new Thread(() -> {
            try {
                runSync(httpPort, primaryClass, filter, ipFilterRule, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setName("nting-web");
        thread.start();
    }

    public static void runSync(int httpPort, Class<?> primaryClass, String... args) throws Exception {
        runSync(httpPort, primaryClass, null, null, args);
    }


    public static void runSync(int httpPort, Class<?> primaryClass, Filter filter, IpFilterRule ipFilterRule, String... args) throws Exception {
        /* context */
        NtWebApplicationContext ntWebApplicationContext = new NtWebApplicationContext();
        // The context must be started before the dispatcher is built over it, and its exception
        // handler is set only after startup.
        ntWebApplicationContext.startup(args, new Class[]{primaryClass});
        ntWebApplicationContext.setExceptionHandler(new DefaultExceptionHandler());

        /* server */
        DispatcherServlet dispatcherServlet = new DispatcherServlet(ntWebApplicationContext);
        dispatcherServlet.setFilter(filter);
        HttpServer httpServer = new HttpServer(httpPort, dispatcherServlet, 1);
        httpServer.setIpFilterRule(ipFilterRule);
        httpServer.startNetty();
        // The hook stops Netty when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(httpServer::stopNetty));

    }


}
