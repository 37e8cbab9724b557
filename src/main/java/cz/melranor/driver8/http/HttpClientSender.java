/*
 * Builds one client pipeline per connection in a fixed order: optional TLS, then the HTTP codec
 * and aggregator, traffic logging, a read timeout, Exchange, and the caller's handler last.
 * Exchange writes the request when the channel becomes active and does the NTLM round trip when
 * asked. It then forwards the final FullHttpResponse and closes. Connect failures and timeouts are
 * raised as exceptionCaught on that same pipeline. As a result, the caller's handler learns every
 * outcome through its own callbacks.
 */
package cz.melranor.driver8.http;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLEngine;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.tinylog.Logger;

/**
 * Sends one HttpOutboundRequest on a new connection and hands the complete response to the given
 * handler; the connection is closed after it. A failed connection reaches the handler as
 * exceptionCaught. https trusts the server's certificate as it comes, presenting the request's
 * SSLContext (its client certificate) when it has one.
 */
public abstract class HttpClientSender {

    /**
     * One instance is placed in every connection's pipeline, which Netty allows only for a handler
     * marked Sharable.
     */
    private static final HttpTrafficLogger TRAFFIC_LOGGER = new HttpTrafficLogger();

    public static void send(EventLoopGroup group, HttpOutboundRequest request, ChannelHandler handler) {
        Logger.debug("Sending {} {}://{}:{}{}", request.method, request.protocol, request.host, request.port, request.path);
        // Built on the calling thread, so the host name lookup happens, and can block, there.
        InetSocketAddress address = new InetSocketAddress(request.host, request.port);
        new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) throws Exception {
                        ChannelPipeline pipeline = channel.pipeline();
                        // The scheme check ignores case, so HTTPS also gets TLS. The SSL handler
                        // goes first so every later handler sees plain bytes.
                        if ("https".equalsIgnoreCase(request.protocol)) {
                            pipeline.addLast(sslHandler(channel, request));
                        }
                        // The aggregator turns the reply into one FullHttpResponse of at most
                        // 20000000 bytes. ReadTimeoutHandler raises an exception when nothing is
                        // read for remoteTimeout seconds. Exchange sees each response before
                        // handler does.
                        pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(20000000), TRAFFIC_LOGGER,
                                new ReadTimeoutHandler(request.remoteTimeout), new Exchange(request), handler);
                    }
                })
                .register()
                .addListener((ChannelFutureListener) registered -> {
                    ChannelPromise connected = registered.channel().newPromise();
                    // Added before the connect starts, so a failure reaches the handler while the
                    // channel's pipeline still holds it. An unknown host fails here as unresolved.
                    connected.addListener((ChannelFutureListener) future -> {
                        if (!future.isSuccess()) {
                            Logger.debug("Cannot connect to {}:{}: {}", request.host, request.port, future.cause().toString());
                            // The exception travels the whole pipeline; Exchange passes it on
                            // unchanged, so handler's exceptionCaught receives it.
                            future.channel().pipeline().fireExceptionCaught(future.cause());
                        }
                    });
                    // Connecting only after registration has finished means the channel already
                    // sits on its event loop, which Netty requires for connect.
                    registered.channel().connect(address, connected);
                });
    }

    private static SslHandler sslHandler(SocketChannel channel, HttpOutboundRequest request) throws Exception {
        // Without the request's own context, a per-connection Netty context accepts the server's
        // certificate as sent and skips host name checking. Host and port are passed for SNI.
        if (request.sslContext == null) {
            return SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .endpointIdentificationAlgorithm(null)
                    .build().newHandler(channel.alloc(), request.host, request.port);
        }
        // With a given SSLContext, its own trust managers decide, and its key managers supply the
        // client certificate.
        SSLEngine engine = request.sslContext.createSSLEngine(request.host, request.port);
        // An engine from createSSLEngine has no mode chosen for it, and the mode must be set
        // before the handshake starts.
        engine.setUseClientMode(true);
        return new SslHandler(engine);
    }

    /**
     * Host can be overridden by the request's headers; Content-Length and Authorization cannot.
     */
    private static FullHttpRequest build(HttpOutboundRequest request, String authorization, boolean withPayload) {
        // The body goes out only when requested and present; the NTLM negotiate request is sent
        // empty, with Content-Length 0.
        ByteBuf content = withPayload && request.payload != null ? Unpooled.copiedBuffer(request.payload, StandardCharsets.UTF_8) : Unpooled.EMPTY_BUFFER;
        // A null or empty query adds no question mark, e.g. path /a with query x=1 gives /a?x=1.
        String uri = request.path + (request.query == null || request.query.isEmpty() ? "" : "?" + request.query);
        // The method name is upper-cased first, so "get" is sent as GET.
        FullHttpRequest fullHttpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.valueOf(request.method.toUpperCase()), uri, content);
        // The default Host always carries the port, even 443, e.g. a host h gives h:443.
        fullHttpRequest.headers().set(HttpHeaderNames.HOST, request.host + ":" + request.port);
        if (request.headers != null) {
            // set, not add: each request header replaces an earlier value of that name, including
            // the default Host.
            request.headers.forEach(fullHttpRequest.headers()::set);
        }
        // Set after the caller's headers so it always matches the buffer actually sent.
        fullHttpRequest.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
        if (authorization != null) {
            fullHttpRequest.headers().set(HttpHeaderNames.AUTHORIZATION, authorization);
        }
        return fullHttpRequest;
    }

    /**
     * Writes the request once connected and closes the connection after passing the response on.
     * For ntlm it first sends the negotiate message (without payload) and answers the server's
     * challenge with the request itself on the same kept-alive connection.
     */
    private static class Exchange extends ChannelInboundHandlerAdapter {
        private final HttpOutboundRequest request;
        private boolean ntlmPending;

        Exchange(HttpOutboundRequest request) {
            this.request = request;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            // String.valueOf turns a null scheme into "null", which matches no branch, so the
            // request goes without Authorization.
            String authentication = String.valueOf(request.httpAuthentication).toLowerCase();
            String authorization = null;
            if (authentication.equals("basic")) {
                // User and password are joined with a colon and encoded as UTF-8 before Base64,
                // e.g. a and b give Basic YTpi.
                authorization = "Basic " + Base64.getEncoder().encodeToString((request.authUser + ":" + request.authPassword).getBytes(StandardCharsets.UTF_8));
            } else if (authentication.equals("bearer")) {
                authorization = "Bearer " + request.authToken;
            } else if (authentication.equals("ntlm")) {
                ntlmPending = true;
                // The negotiate message carries only domain and workstation; the password is first
                // used in the type 3 answer.
                Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), request.authDomain, request.authWorkstation);
                authorization = "NTLM " + Base64.getEncoder().encodeToString(type1.toByteArray());
            }
            // ctx.writeAndFlush starts at this handler and travels toward the network through the
            // codec and TLS. With NTLM pending, this first request carries no payload.
            ctx.writeAndFlush(build(request, authorization, !ntlmPending));
            // Passed on so later handlers, handler included, also see the channel become active.
            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Only the first response after the negotiate is examined. ntlmPending is cleared at
            // once, so a second 401 reaches handler unchanged.
            if (ntlmPending) {
                ntlmPending = false;
                FullHttpResponse response = (FullHttpResponse) msg;
                for (String challenge : response.headers().getAll(HttpHeaderNames.WWW_AUTHENTICATE)) {
                    // Only a 401 whose header starts with the NTLM scheme carries a challenge. Any
                    // other response falls through and is forwarded as the final one.
                    if (response.status().code() == 401 && challenge.startsWith("NTLM ")) {
                        // Invalid Base64 throws from channelRead, and Netty routes that to
                        // exceptionCaught, which reaches handler.
                        Type2Message type2 = new Type2Message(Base64.getDecoder().decode(challenge.substring(5).trim()));
                        Type3Message type3 = new Type3Message(type2, request.authPassword, request.authDomain, request.authUser, request.authWorkstation, Type3Message.getDefaultFlags(type2));
                        // The challenge response is consumed here and never forwarded, so its
                        // buffer is released before the authenticated request is written.
                        response.release();
                        ctx.writeAndFlush(build(request, "NTLM " + Base64.getEncoder().encodeToString(type3.toByteArray()), true));
                        return;
                    }
                }
            }
            // The response and the duty to release it pass to handler. close runs only after
            // fireChannelRead returns, so handler has already read the message.
            ctx.fireChannelRead(msg);
            ctx.close();
        }
    }

}
