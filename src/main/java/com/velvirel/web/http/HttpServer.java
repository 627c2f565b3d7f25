/*
 * Runs the Netty HTTP server. startNetty binds the port with a boss group accepting connections
 * and a worker group serving them. Each new connection gets its own pipeline, ending in a handler
 * built from the shared dispatcher and the IP rule set at that moment, so a rule set later reaches
 * only later connections. stopNetty closes the listening channel and shuts both groups down, and
 * does nothing before startNetty.
 */
package com.velvirel.web.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ipfilter.IpFilterRule;
import io.netty.handler.stream.ChunkedWriteHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServer {

    private static Logger logger = LoggerFactory.getLogger(HttpServer.class);

    /**
     * 聚合后请求的最大长度 byte
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    private final int port;

    private final DispatcherServlet dispatcherServlet;

    private final int bossThreads;

    private IpFilterRule ipFilterRule;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private Channel channel;

    public HttpServer(int port, DispatcherServlet dispatcherServlet, int bossThreads) {
        this.port = port;
        this.dispatcherServlet = dispatcherServlet;
        this.bossThreads = bossThreads;
    }

    /**
     * 绑定端口, 开始监听后返回
     */
    public void startNetty() throws InterruptedException {
        bossGroup = new NioEventLoopGroup(bossThreads);
        // No thread count is given, so Netty picks its default size for the workers.
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: the codec converts between bytes and HTTP messages both
                        // ways, and the aggregator joins a request's parts into one full request.
                        // The chunked writer streams chunked bodies such as files outward. The
                        // handler, placed last, only ever receives full requests.
                        ch.pipeline().addLast(
                                new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                                new ChunkedWriteHandler(),
                                new HttpServerHandler(dispatcherServlet, ipFilterRule));
                    }
                });
        // sync waits for the bind and rethrows its failure, such as a port already in use.
        channel = bootstrap.bind(port).sync().channel();
        logger.info("http server listening on port {}", port);
    }

    public void stopNetty() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            // Neither shutdown is awaited, so threads may still be stopping when this returns.
            workerGroup.shutdownGracefully();
        }
    }

    public void setIpFilterRule(IpFilterRule ipFilterRule) {
        this.ipFilterRule = ipFilterRule;
    }
}
