/*
 * Builds each accepted socket channel's pipeline with an HTTP codec, then an idle timer, then one
 * general handler. That handler is either supplied by the caller or, with the no-argument
 * constructor, an `HttpUpgradeHandler` built on its own 4-thread groups. The same handler instance
 * is added to every channel, so Netty requires it to be sharable.
 */
package cz.melranor.driver8.base.http;

import cz.melranor.driver8.base.bootstrap.PumpThreadFactory;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.tinylog.Logger;

@Deprecated
public class InitHttp extends ChannelInitializer<SocketChannel> {

    private ChannelInboundHandlerAdapter handler;

    public InitHttp() {
		// These groups belong to this initializer instance and are created once, when it is
		// constructed.
		EventLoopGroup wg = new NioEventLoopGroup(4, new PumpThreadFactory("WW"));
		EventExecutorGroup bg = new DefaultEventExecutorGroup(4, new PumpThreadFactory("WL"));

        handler = new HttpUpgradeHandler(wg, bg);
    }

    public InitHttp(ChannelInboundHandlerAdapter handler) {
        this.handler = handler;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        ChannelPipeline pipeline = socketChannel.pipeline();
		Logger.debug("[{}] New channel with {}", pipeline.channel().id(), pipeline.channel().remoteAddress());

        // The codec decodes requests and encodes responses, so the later handlers work with HTTP
        // objects rather than raw bytes.
        pipeline.addLast("HttpCodec", new HttpServerCodec());
        // Fires a writer-idle event after 885 s with no writes and a reader-idle event after 900 s
        // with no reads, that is, 15 s apart; the all-idle check is off (0).
        pipeline.addLast("IdleStateHandler", new IdleStateHandler(900, 885, 0));
        pipeline.addLast("httpGeneralHandler", handler);
    }
}
