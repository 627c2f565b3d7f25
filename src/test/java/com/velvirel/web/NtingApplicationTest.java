/*
 * Drives the framework end to end. A shared server on a free port is started once from the example
 * application and answers most tests. Other tests start their own servers on fresh ports, assemble
 * context, dispatcher and server by hand, or push a request through an embedded channel. Helpers
 * send requests with an optional body and content type, compare status and JSON error body, write
 * raw HTTP over a socket, and retry connecting after asynchronous starts.
 */
package com.velvirel.web;

import com.velvirel.example.ExampleApplication;
import com.velvirel.web.context.NtWebApplicationContext;
import com.velvirel.web.filter.IPFilter;
import com.velvirel.web.handler.DefaultExceptionHandler;
import com.velvirel.web.http.DispatcherServlet;
import com.velvirel.web.http.HttpHeaderFilter;
import com.velvirel.web.http.HttpServer;
import com.velvirel.web.http.HttpServerHandler;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ipfilter.IpFilterRuleType;
import io.netty.handler.ipfilter.IpSubnetFilterRule;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NtingApplicationTest {

    /**
     * HTTP/1.1 is fixed so requests carry no HTTP/2 upgrade headers.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static int examplePort;

    private static String base;

    @BeforeAll
    static void startExample() throws Exception {
        examplePort = freePort();
        // Tests connect to this server without retrying, relying on runSync to return once the
        // port listens.
        NtingApplication.runSync(examplePort, ExampleApplication.class);
        base = "http://127.0.0.1:" + examplePort;
    }

    @Test
    void runAsyncFindsControllersByScan() throws Exception {
        int port = freePort();
        // runAsync may return before the port listens, hence await below.
        NtingApplication.runAsync(port, ExampleApplication.class);
        assertEquals("hello", await("http://127.0.0.1:" + port + "/hello").body());
    }

    @Test
    void routesByPathAndMethod() throws Exception {
        assertEquals("hello", send("GET", base + "/hello", null, null).body());
        // Non-ASCII text comes back unchanged through a String body parameter.
        assertEquals("raw text café", send("POST", base + "/echo", "raw text café", null).body());
        // Error bodies carry the status, the request path as msg and the reason phrase as data.
        assertError(404, "{\"status\":404,\"msg\":\"/nope\",\"data\":\"Not Found\"}", send("GET", base + "/nope", null, null));
        // abc fails the \\d+ group, so it counts as no route rather than a bad path variable.
        assertError(404, "{\"status\":404,\"msg\":\"/users/abc\",\"data\":\"Not Found\"}", send("GET", base + "/users/abc", null, null));
        // The path exists only for GET and DELETE, so PUT gets 405.
        assertError(405, "{\"status\":405,\"msg\":\"/users/1\",\"data\":\"Method Not Allowed\"}", send("PUT", base + "/users/1", null, null));
        // A method name the enum does not know is also answered with 405.
        assertEquals(405, send("BREW", base + "/users/1", null, null).statusCode());
    }

    @Test
    void convertsPathVariableAndWritesObjectAsJson() throws Exception {
        assertEquals("{\"name\":\"user42\",\"age\":42}", send("GET", base + "/users/42", null, null).body());
    }

    @Test
    void convertsQueryParameters() throws Exception {
        // ids and tags split on commas; size takes its default 10 and the absent optional page
        // becomes 0.
        assertEquals("3 [1, 2, 3] [a, b] 10 0", send("GET", base + "/query?n=3&ids=1,2,3&tags=a,b", null, null).body());
        // Missing the required n gives 400, and msg keeps the query string.
        assertError(400, "{\"status\":400,\"msg\":\"/query?ids=1&tags=a\",\"data\":\"Bad Request\"}",
                send("GET", base + "/query?ids=1&tags=a", null, null));
    }

    @Test
    void readsRequestBody() throws Exception {
        assertEquals("{\"name\":\"ann\",\"age\":3}", send("POST", base + "/users", "{\"name\":\"ann\",\"age\":3}", null).body());
        HttpResponse<String> unreadable = send("POST", base + "/users", "not json", null);
        // A body that is not JSON for a required User parameter ends as 500 carrying the JSON
        // parser's message.
        assertEquals(500, unreadable.statusCode());
        assertTrue(unreadable.body().startsWith("{\"status\":500,\"msg\":\"Unrecognized token 'not'"));
        // With required false the same unreadable body yields null instead of an error.
        assertEquals("no user", send("POST", base + "/optional", "not json", null).body());
    }

    @Test
    void keepsAliveOnlyWhenTheClientDoesAndAnswersUndecodableRequests() throws Exception {
        // The first request keeps the connection open; the HTTP/1.0 one, lacking keep-alive, makes
        // the server close it so readAllBytes can return.
        String twoRequests = "GET /hello HTTP/1.1\r\nHost: x\r\n\r\nGET /hello HTTP/1.0\r\n\r\n";
        String answers = exchange(twoRequests);
        // split leaves one more piece than there are status lines because the text ends with a
        // body, hence minus one.
        assertEquals(2, answers.split("HTTP/1.1 200 OK").length - 1);
        assertTrue(answers.endsWith("hello"));
        // A 5000-character request line exceeds the codec's default 4096 limit, and the client
        // still gets 400 instead of silence.
        assertTrue(exchange("GET /" + "a".repeat(5000) + " HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
    }

    @Test
    void handlerReleasesEachRequest() throws Exception {
        NtWebApplicationContext context = new NtWebApplicationContext();
        context.startup(new String[0], new Class[]{ExampleApplication.class});
        // An embedded channel runs the handler in memory, without sockets or threads.
        EmbeddedChannel channel = new EmbeddedChannel(new HttpServerHandler(new DispatcherServlet(context)));
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/hello");
        channel.writeInbound(request);
        // A count of zero shows the handler released the request it consumed.
        assertEquals(0, request.refCnt());
    }

    @Test
    void nullIsNoContent() throws Exception {
        HttpResponse<String> response = send("DELETE", base + "/users/42", null, null);
        assertEquals(204, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void httpEntityAddsHeadersToItsBody() throws Exception {
        HttpResponse<String> response = send("GET", base + "/entity", null, null);
        assertEquals("nting", response.headers().firstValue("X-Example").orElse(null));
        assertEquals("{\"name\":\"user7\",\"age\":7}", response.body());
    }

    @Test
    void httpEntityWithFileIsDownload() throws Exception {
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(base + "/download")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        // File bodies are sent as attachments named after the file, with their bytes unchanged.
        assertEquals("attachment; filename=README.md", response.headers().firstValue("Content-Disposition").orElse(null));
        assertArrayEquals(Files.readAllBytes(Path.of("README.md")), response.body());
    }

    @Test
    void ipFilterRuleClosesUnmatchedConnections() throws Exception {
        int port = freePort();
        NtingApplication.runAsync(port, ExampleApplication.class, new IpSubnetFilterRule("127.0.0.1", 32, IpFilterRuleType.ACCEPT));
        assertEquals("hello", await("http://127.0.0.1:" + port + "/hello").body());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0)) {
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void ipFilterRefusesHostsNotAllowed() throws Exception {
        int port = freePort();
        IPFilter filter = new IPFilter(List.of("127.0.0.1"));
        NtingApplication.runSync(port, ExampleApplication.class, filter, null);
        assertEquals("hello", send("GET", "http://127.0.0.1:" + port + "/hello", null, null).body());
        // Through localhost the request is refused with 403, and msg is the Host header, localhost
        // plus port.
        assertError(403, "{\"status\":403,\"msg\":\"localhost:" + port + "\",\"data\":\"Forbidden\"}",
                send("GET", "http://localhost:" + port + "/hello", null, null));
        // A pattern added at run time takes effect on the next request without a restart.
        filter.addPattern("local.*");
        assertEquals("hello", send("GET", "http://localhost:" + port + "/hello", null, null).body());
    }

    @Test
    void httpHeaderFilterAcceptsOnlyJson() throws Exception {
        NtWebApplicationContext context = new NtWebApplicationContext();
        context.startup(new String[0], new Class[]{ExampleApplication.class});
        // Set by hand because this server is assembled without NtingApplication.
        context.setExceptionHandler(new DefaultExceptionHandler());
        DispatcherServlet dispatcherServlet = new DispatcherServlet(context);
        dispatcherServlet.setHttpHeaderFilter(new HttpHeaderFilter());
        int port = freePort();
        HttpServer server = new HttpServer(port, dispatcherServlet, 1);
        server.startNetty();
        try {
            String url = "http://127.0.0.1:" + port + "/users";
            // The header filter rejects text/plain with 415 and accepts JSON with or without a
            // charset parameter; age falls back to 0.
            assertEquals(415, send("POST", url, "{\"name\":\"ann\"}", "text/plain").statusCode());
            assertEquals("{\"name\":\"ann\",\"age\":0}", send("POST", url, "{\"name\":\"ann\"}", "application/json").body());
            assertEquals(200, send("POST", url, "{\"name\":\"ann\"}", "application/json; charset=UTF-8").statusCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stopNetty();
        }
    }

    private static void assertError(int status, String body, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals(body, response.body());
    }

    /**
     * writes raw request text on one connection and reads until the server closes it
     */
    private static String exchange(String requests) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), examplePort)) {
            // Five seconds bound each read, so a server that never closes fails the test instead
            // of hanging it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(requests.getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpResponse<String> send(String method, String url, String body, String contentType) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * runAsync returns before the port listens
     */
    private static HttpResponse<String> await(String url) throws Exception {
        // Up to 101 attempts 100 ms apart, about ten seconds, before the last ConnectException is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                return send("GET", url, null, null);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port, which is released on close before the server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
