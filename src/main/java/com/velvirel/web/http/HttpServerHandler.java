/*
 * Netty inbound handler that runs each request through DispatcherServlet and writes the response.
 * An optional IP rule can drop connections as soon as they become active. A request that failed
 * decoding gets 400. A dispatch failure goes to the context's ExceptionHandler, or becomes a bare
 * 500 when there is none. A null result becomes 204. Any other result is written as JSON, or
 * streamed as a download when an HttpEntity holds a File. Error, 400 and 204 responses close the
 * connection; normal responses close it only when keep-alive is off. The request message is
 * released once on every exit path.
 */
package com.velvirel.web.http;

import com.velvirel.common.http.ExceptionHandler;
import com.velvirel.web.config.SupportConfig;
import com.velvirel.web.util.SerializationUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ipfilter.IpFilterRule;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

import javax.activation.MimetypesFileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger = LoggerFactory.getLogger(HttpServerHandler.class);

    private final DispatcherServlet dispatcherServlet;

    /**
     * Null when the one-argument constructor is used, which turns IP filtering off.
     */
    private final IpFilterRule filterRule;

    public HttpServerHandler(DispatcherServlet dispatcherServlet) {
        this.dispatcherServlet = dispatcherServlet;
        this.filterRule = null;
    }


    public HttpServerHandler(DispatcherServlet dispatcherServlet, IpFilterRule filterRule) {
        this.dispatcherServlet = dispatcherServlet;
        this.filterRule = filterRule;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The remote address is cast to InetSocketAddress. A peer that the rule does not match is
        // closed before it can send anything.
        if (filterRule != null) {
            //对请求方 IP进行过滤
            if (!filterRule.matches((InetSocketAddress) ctx.channel().remoteAddress())) {
                ctx.close();
            }
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Casts every message to FullHttpRequest; a message of any other type throws
        // ClassCastException here.
        FullHttpRequest request = (FullHttpRequest) msg;
        if (!request.decoderResult().isSuccess()) {
            ctx.writeAndFlush(new DefaultFullHttpResponse(SupportConfig.SUPPORT_HTTP_VERSION, HttpResponseStatus.BAD_REQUEST))
                    .addListener(ChannelFutureListener.CLOSE);
            // This handler consumes the message and does not pass it on, so it must release the
            // message itself on each return.
            ReferenceCountUtil.release(msg);
            return;
        }
        //请求分发
        Object responseData;
        // Throwable is caught so that failures from the filters, routing, conversion or the
        // controller all become a response instead of travelling up the pipeline.
        try {
            responseData = dispatcherServlet.dispatcher(request);
        } catch (Throwable throwable) {
            //添加异常处理
            ExceptionHandler exceptionHandler = dispatcherServlet.getApplicationContext().getExceptionHandler();
            DefaultFullHttpResponse response;
            if (exceptionHandler != null) {
                // The handler's result is cast to DefaultFullHttpResponse, so any other return
                // type throws ClassCastException here.
                response = (DefaultFullHttpResponse) exceptionHandler.onThrowable(throwable);
            } else {
                response = new DefaultFullHttpResponse(
                        SupportConfig.SUPPORT_HTTP_VERSION,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            ReferenceCountUtil.release(msg);
            return;
        }
        // A controller that returns null gets 204, and the connection is closed whatever the
        // keep-alive setting.
        if (responseData == null) {
            //响应204
            ctx.writeAndFlush(
                    new DefaultFullHttpResponse(
                            SupportConfig.SUPPORT_HTTP_VERSION,
                            HttpResponseStatus.NO_CONTENT))
                    .addListener(ChannelFutureListener.CLOSE);
            ReferenceCountUtil.release(msg);
            return;
        }

        //请求结果处理
        Object output;
        try {
            if (responseData instanceof HttpEntity) {
                HttpEntity entity = (HttpEntity) responseData;
                Object body = entity.getBody();
                if (body instanceof File) {
                    //下载文件的响应
                    DefaultHttpResponse response = new DefaultHttpResponse(SupportConfig.SUPPORT_HTTP_VERSION, HttpResponseStatus.OK);
                    //获取文件信息
                    File file = (File) body;
                    // The content type is looked up from the file name's extension. Names the map
                    // does not know fall back to application/octet-stream.
                    MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
                    String contentType = mimeTypeMap.getContentType(file.getPath());
                    response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
                    response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment; filename=" + file.getName());
                    //文件响应
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    long fileLength = raf.length();
                    // The length comes from the file size. The header and file writes are not
                    // flushed until the final writeAndFlush below.
                    HttpUtil.setContentLength(response, fileLength);
                    ctx.write(response);
                    // Without TLS, DefaultFileRegion lets the file channel be written directly.
                    // SslHandler has to encrypt the bytes, so under TLS the file is read in
                    // CHUNK_SIZE pieces instead.
                    if (ctx.pipeline().get(SslHandler.class) == null) {
                        ctx.write(new DefaultFileRegion(raf.getChannel(), 0, fileLength), ctx.newProgressivePromise());
                    } else {
                        //传送文件
                        ctx.write(new HttpChunkedInput(new ChunkedFile(raf, 0, fileLength, SupportConfig.CHUNK_SIZE)),
                                ctx.newProgressivePromise());
                    }
                    // The empty last content marks the end of the streamed body. It is what gets
                    // flushed below.
                    output = LastHttpContent.EMPTY_LAST_CONTENT;
                } else {
                    DefaultFullHttpResponse response = handleHttp(body);
                    //添加头
                    response.headers().add(entity.getHeaders());
                    output = response;
                }
            } else {
                output = handleHttp(responseData);
            }
        } catch (Exception e) {
            //添加处理 异常
            ExceptionHandler exceptionHandler = dispatcherServlet.getApplicationContext().getExceptionHandler();
            DefaultFullHttpResponse response;
            if (exceptionHandler != null) {
                response = (DefaultFullHttpResponse) exceptionHandler.onThrowable(e);
            } else {
                response = new DefaultFullHttpResponse(
                        SupportConfig.SUPPORT_HTTP_VERSION,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            ReferenceCountUtil.release(msg);
            return;
        }

        ChannelFuture channelFuture = ctx.writeAndFlush(output);
        // The connection stays open only when the request asked for keep-alive.
        if (!HttpUtil.isKeepAlive(request)) {
            channelFuture.addListener(ChannelFutureListener.CLOSE);
        }
        ReferenceCountUtil.release(msg);
    }

    /**
     * A String is sent as it is, and any other object is serialized through Jackson; both get a
     * JSON UTF-8 Content-Type. Content-Length counts encoded bytes, so "é" counts as 2.
     */
    private DefaultFullHttpResponse handleHttp(Object responseData) throws JsonProcessingException {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(SupportConfig.SUPPORT_HTTP_VERSION, HttpResponseStatus.OK);
        if (responseData instanceof String) {
            response.headers().add(HttpHeaderNames.CONTENT_TYPE, "application/json;charset=UTF-8");
        } else {
            responseData = SerializationUtil.toJson(responseData);
            response.headers().add(HttpHeaderNames.CONTENT_TYPE, "application/json;charset=UTF-8");
        }
        response.content().writeBytes(Unpooled.copiedBuffer(
                responseData.toString(),
                CharsetUtil.UTF_8));
        HttpUtil.setContentLength(response, response.content().readableBytes());
        return response;
    }
}
