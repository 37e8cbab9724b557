/*
 * Serves incoming HTTP for the jamulator. Each aggregated request is logged, handed to the
 * Jamulator singleton's processRequest, and the returned response is written back through reply.
 * Undecodable requests, and any Throwable from processing, get an error response and a closed
 * channel. reply is public and static, so other code can answer on a context too. Its two
 * listeners decide after the write whether the connection closes or stays open for keep-alive.
 */
package cz.melranor.driver8.jamulator.http;

import cz.melranor.driver8.base.http.HttpResponseHelper;
import cz.melranor.driver8.jamulator.api.HttpResponse;
import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;
import cz.melranor.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.CharsetUtil;

import org.codehaus.plexus.util.ExceptionUtils;
import org.tinylog.Logger;

/**
 * One instance is added to every child pipeline, which is allowed because the class keeps no
 * per-channel fields.
 */
@ChannelHandler.Sharable
public class JamRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Used when the connection must not persist. It logs how the write ended (unfinished,
     * cancelled, failed with its cause, or succeeded) and closes the channel in every case.
     */
    public final static ChannelFutureListener REPLY_FUTURE_CLOSE_LISTENER = future -> {
        if (!future.isDone()) {
            Logger.error("[{}] Closing channel when future is not done... should never happen", future.channel().id());
        } else if (future.isCancelled()) {
            Logger.warn("[{}] Closing channel after operation was cancelled", future.channel().id());
        } else if (!future.isSuccess()) {
            Logger.error("[{}] Closing channel after channel response write issue, cause: {}", future.channel().id(), future.cause().getMessage());
            future.cause().printStackTrace();
        } else {
            Logger.trace("[{}] Closing channel after channel response write success ", future.channel().id());
        }
        future.channel().close();
    };

    /**
     * Keep-alive variant: it closes only when the write is unfinished, cancelled or failed. A
     * successful write leaves the channel open for the next request.
     */
    public final static ChannelFutureListener REPLY_FUTURE_KEEP_LISTENER = future -> {
        if (!future.isDone()) {
            Logger.error("[{}] Closing channel when future is not done... should never happen", future.channel().id());
            future.channel().close();
        } else if (future.isCancelled()) {
            Logger.warn("[{}] Closing channel after operation was cancelled despite KeepAlive", future.channel().id());
            future.channel().close();
        } else if (!future.isSuccess()) {
            Logger.error("[{}] Closing channel after channel response write issue despite Keep-Alive, cause: {}", future.channel().id(), future.cause().getMessage());
            future.cause().printStackTrace();
            future.channel().close();
        } else {
            Logger.trace("[{}] Write success, keeping channel open", future.channel().id());
        }
    };

    /**
     * Process single request
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
        DecoderResult decoderResult = msg.decoderResult();
        // A failed decode is answered with an error response and closed through Netty's CLOSE
        // listener, and it never reaches the Jamulator.
        if (!decoderResult.isSuccess()) {
            ctx.writeAndFlush(
                    HttpResponseHelper.newErrorResponse("Http decoder could not decode the message: " + decoderResult.cause())
            ).addListener(ChannelFutureListener.CLOSE);
            Logger.warn("[{}] HTTP request could not be decoded > ignoring", ctx.channel().id());
            return;
        }

        Logger.debug("[{}] === Request === {} {} length {}", ctx.channel().id(), msg.method(), msg.uri(), msg.content().readableBytes());
        Logger.debug("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(msg.headers()));
        Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(msg.content().toString(CharsetUtil.UTF_8)));

        long start = System.nanoTime();
        try {

            // If this returns null, reply writes nothing and the channel stays open.
            FullHttpResponse response = Jamulator.getInstance().processRequest(ctx, msg);
            // HttpUtil.isKeepAlive follows the HTTP version and Connection header. For example, an
            // HTTP/1.1 request without 'Connection: close' keeps the channel, and a plain HTTP/1.0
            // request closes it.
            reply(ctx, response, HttpUtil.isKeepAlive(msg));

        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions. The 500 response always
            // closes the channel, whatever keep-alive was asked for.
            ctx.writeAndFlush(HttpResponseHelper.newErrorResponse(e, HttpResponseStatus.INTERNAL_SERVER_ERROR))
                    .addListener(ChannelFutureListener.CLOSE);
            Logger.error("Returning a 500 Internal server error to client, reason is following exception:\n{}", ExceptionUtils.getStackTrace(e));
        }

        // writeAndFlush is asynchronous, so this time covers processing and queuing the write, not
        // its completion.
        Logger.debug("[{}] HTTP processed in: {} µs", ctx.channel().id(), (System.nanoTime() - start) / 1000);

    }

    /**
     * Short form: no keep-alive, so the channel closes after the write, and no log record is
     * filled.
     */
    public static void reply(ChannelHandlerContext ctx, FullHttpResponse response) {
        reply(ctx, response, false, null);
    }

    /**
     * The boxed keepAlive is unboxed when passed on, so a null value throws NullPointerException.
     */
    public static void reply(ChannelHandlerContext ctx, FullHttpResponse response, Boolean keepAlive) {
        reply(ctx, response, keepAlive, null);
    }

    /**
     * A null response is silently skipped, and no log record is filled in that case either.
     */
    public static void reply(ChannelHandlerContext ctx, FullHttpResponse response, boolean keepAlive, RequestLogRecord requestLogRecord) {
        if (response != null) {
            Logger.debug("[{}] === Response === {} length {}", ctx.channel().id(), response.status(), response.content().readableBytes());
            Logger.debug("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(response.headers()));
            Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(response.content().toString(CharsetUtil.UTF_8)));

            // Recorded before the write, which releases the response's content.
            if (requestLogRecord != null) {
                requestLogRecord.response = HttpResponse.fromFullHttpResponse(response);
            }
            if (keepAlive) {
                ctx.writeAndFlush(response).addListener(REPLY_FUTURE_KEEP_LISTENER);
            } else {
                ctx.writeAndFlush(response).addListener(REPLY_FUTURE_CLOSE_LISTENER);
            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Logger.error("[{}] Unexpected user event triggered with event: {}", ctx.channel().id(), evt);
        // The superclass forwards the event to the next inbound handler, so logging it here does
        // not consume it.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Logger.error("[{}] Unexpected error: {}", ctx.channel().id(), cause);
        // The cause is forwarded down the pipeline; nothing here writes a response or closes the
        // channel.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Logger.trace("[{}] Channel unregistered", ctx.channel().id());
        super.channelUnregistered(ctx);
    }
}
