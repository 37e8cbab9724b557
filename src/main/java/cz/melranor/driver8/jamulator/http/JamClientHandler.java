/*
 * Receives the aggregated response to a request sent out as a client. It logs the status, headers
 * and body at trace level. If a RequestLogRecord was given, it stores a converted copy of the
 * response there. If a script callback was given, it passes the raw Netty response to it and logs
 * how long the call took in microseconds.
 */
package cz.melranor.driver8.jamulator.http;

import cz.melranor.driver8.jamulator.api.HttpResponse;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;
import cz.melranor.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import org.openjdk.nashorn.api.scripting.JSObject;

import org.tinylog.Logger;

public class JamClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    private final JSObject callback;
    private final RequestLogRecord logRecord;

    public JamClientHandler(JSObject callback, RequestLogRecord requestLogRecord) {
        this.callback = callback;
        this.logRecord = requestLogRecord;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse fullHttpResponse) {
        Logger.trace("[{}] === CLIENT response === {} length {}", ctx.channel().id(), fullHttpResponse.status().code(), fullHttpResponse.content().readableBytes());
        Logger.trace("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(fullHttpResponse.headers()));
        Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(fullHttpResponse.content().toString(CharsetUtil.UTF_8)));

        if (logRecord != null) {
            // The record is shared with whoever created this handler, so the response becomes
            // visible through that record.
            logRecord.response = HttpResponse.fromFullHttpResponse(fullHttpResponse);
        }

        if (this.callback != null) {
            long startTime = System.nanoTime();
            // SimpleChannelInboundHandler releases the message after channelRead0 returns. The
            // extra retain keeps the content's reference count above zero for the callback, which
            // then owns one release.
            fullHttpResponse.content().retain();
            // The callback is invoked with null as its 'this' and the full response as its only
            // argument.
            callback.call(null, fullHttpResponse);
            Logger.debug("Callback after forward response processed in {} µs", (System.nanoTime() - startTime) / 1000);
        } else {
            Logger.trace("No callback to call this time");
        }
    }

}
