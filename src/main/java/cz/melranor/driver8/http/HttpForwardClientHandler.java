/*
 * Sends the result of one outbound HTTP exchange back to the caller's channel given at
 * construction. A full response, an exception and the outbound channel going inactive each become
 * a RestResponse and pass through answer. The first of these sets a flag, so any later event sends
 * nothing. An error closes the outbound channel, which still brings a later channelInactive whose
 * answer the flag then drops.
 */
package cz.melranor.driver8.http;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.http.responses.HttpFetchResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.timeout.ReadTimeoutException;

import org.tinylog.Logger;

/**
 * Relays the remote's response to the WebDriver caller on channel. A failed connection, a read
 * timeout or a remote that closes without answering is answered with the WebDriver error form, so
 * the caller always gets exactly one answer.
 */
public class HttpForwardClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    /**
     * The caller's channel, not the outbound one this handler sits on; every answer is written to
     * it through RestHandler.sendBackWD.
     */
    private final Channel channel;
    /**
     * False until the first answer; it stays true afterwards, so each later event is ignored.
     */
    private boolean answered;

    public HttpForwardClientHandler(Channel channel) {
        this.channel = channel;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse fullHttpResponse) {
        answer(new RestResponse(new HttpFetchResponse(fullHttpResponse)));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Logger.error("[{}] Fetch failed: {}", ctx.channel().id(), cause.toString());
        // A ReadTimeoutException is reported as timeout and any other cause as unknown error; the
        // detail falls back to the simple class name when the exception has no message.
        answer(RestResponse.error(HttpResponseStatus.INTERNAL_SERVER_ERROR,
                cause instanceof ReadTimeoutException ? "timeout" : "unknown error",
                cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName()));
        // Closing makes Netty fire channelInactive, whose error answer is then dropped because
        // answered is already set.
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        answer(RestResponse.error(HttpResponseStatus.INTERNAL_SERVER_ERROR, "unknown error", "The remote closed the connection without a response"));
        // Passes the event on so later handlers in the pipeline still see the channel go inactive.
        super.channelInactive(ctx);
    }

    private void answer(RestResponse restResponse) {
        if (!answered) {
            answered = true;
            RestHandler.sendBackWD(channel, restResponse);
        }
    }

}
