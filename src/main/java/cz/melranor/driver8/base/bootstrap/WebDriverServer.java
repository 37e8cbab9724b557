/*
 * Starts a Netty TCP server on the given port and blocks the calling thread until the server
 * channel closes; `runOnBackground` runs the same work on a new thread instead. Each accepted
 * connection is set up by the supplied child handler. The boss and worker event loop groups, a
 * 32-thread executor group and a pooled allocator are static, so they are shared across the JVM.
 */
package cz.melranor.driver8.base.bootstrap;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.tinylog.Logger;

public class WebDriverServer implements Runnable {

    /**
     * One thread is enough here because it only accepts connections and hands them to the worker
     * group.
     */
    public static final EventLoopGroup bossGroup = new NioEventLoopGroup(1, new PumpThreadFactory("B"));
    /**
     * A thread count of 0 lets Netty pick its default count, which depends on the available
     * processors.
     */
    public static final EventLoopGroup workerGroup = new NioEventLoopGroup(0, new PumpThreadFactory("W"));

    public static final EventExecutorGroup businessLogicGroup = new DefaultEventExecutorGroup(32, new PumpThreadFactory("L"));

    public static final ByteBufAllocator byteBufAllocator = PooledByteBufAllocator.DEFAULT;

    private final int port;
    private final ChannelHandler childHandler;

    public WebDriverServer(int port, ChannelHandler childHandler) {
        this.port = port;
        this.childHandler = childHandler;
    }

    public void run() {

        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();

            // Up to 1024 pending connections can wait in the accept queue.
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(childHandler);

            Logger.debug("Server started and listening on port " + port);

            // this call blocks
            Channel channel = serverBootstrap.bind(port).sync().channel();

            // Keeps run() blocked until the server channel is closed, and only then reaches the
            // shutdown in finally.
            channel.closeFuture().sync();

        } catch (InterruptedException e) {
            // On interrupt, the stack trace is printed and the groups are still shut down by
            // finally.
            e.printStackTrace();

        } finally {
            // The groups are static, so after one server stops, no other WebDriverServer in this JVM can
            // serve with them.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

	public void runOnBackground() {
		// The new thread is named "WD-init", and the caller returns at once.
		Thread t = new Thread(this, "WD-init");
		t.start();
	}

}
