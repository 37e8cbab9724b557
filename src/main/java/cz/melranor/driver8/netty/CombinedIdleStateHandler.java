package cz.melranor.driver8.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.tinylog.Logger;

/**
 * Detects idle channels and closes them itself, so it may sit last in a pipeline where no later
 * handler would act on the idle event. Times are in seconds; 0 switches a kind of idleness off.
 */
public class CombinedIdleStateHandler extends IdleStateHandler {

    public CombinedIdleStateHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
        super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
        Logger.debug("[{}] Closing channel, idle state: {}", ctx.channel().id(), evt.state());
        ctx.close();
    }

}
