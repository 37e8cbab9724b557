/*
 * Logs HTTP traffic that passes through a Netty pipeline. Inbound full responses are caught in
 * channelRead and outbound full requests in write, and each line is tagged with the channel id so
 * that lines from different connections can be told apart. Any other message type passes through
 * without being logged. Both paths hand the message on unchanged, so the handler only observes
 * traffic. It keeps no fields, which lets one instance be marked Sharable and added to many
 * pipelines.
 */
package cz.melranor.driver8.http;

import cz.melranor.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import org.tinylog.Logger;

@ChannelHandler.Sharable
public class HttpTrafficLogger extends ChannelDuplexHandler {

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse fullHttpResponse = (FullHttpResponse) msg;
            logFullHttpResponse(channelHandlerContext.channel().id().toString(), fullHttpResponse);
        }
        // The message must be passed on in every case; without this call the response would never
        // reach the next inbound handler.
        super.channelRead(channelHandlerContext, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest fullHttpRequest = (FullHttpRequest) msg;
            logOutboundRequest(ctx.channel().id().toString(), fullHttpRequest);
        }
        // Calling super lets the write and its promise complete as usual; the logging has already
        // happened by then.
        super.write(ctx, msg, promise);
    }

    private static void logOutboundRequest(String channelId, FullHttpRequest fullHttpRequest) {
        Logger.trace("[{}] === REMOTE Request === {} {} length {}", channelId, fullHttpRequest.method(), fullHttpRequest.uri(), fullHttpRequest.content().readableBytes());
        Logger.trace("[{}] Headers:{}", channelId, ConsoleUtils.forConsole(fullHttpRequest.headers()));
        // The body is decoded as UTF-8 only when it is non-empty. toString does not move the
        // reader index, so the buffer stays readable for later handlers.
        if (fullHttpRequest.content().readableBytes() > 0) {
            Logger.trace("[{}] Payload (modified):{}", channelId, ConsoleUtils.forConsole(fullHttpRequest.content().toString(CharsetUtil.UTF_8)));
        }
    }

    private static void logFullHttpResponse(String channelId, FullHttpResponse fullHttpResponse) {
        // Only this summary line is logged at debug level; headers and body need trace.
        Logger.debug("[{}] === Response === status {} length {}", channelId, fullHttpResponse.status().code(), fullHttpResponse.content().readableBytes());
        Logger.trace("[{}] Headers:{}", channelId, ConsoleUtils.forConsole(fullHttpResponse.headers()));
        if (fullHttpResponse.content().readableBytes() > 0) {
            Logger.trace("[{}] Payload (modified):{}", channelId, ConsoleUtils.forConsole(fullHttpResponse.content().toString(CharsetUtil.UTF_8)));
        }
    }

}
