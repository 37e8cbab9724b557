/*
 * Runs the jamulator's HTTP listener on one port, using WebDriverServer's shared boss and worker
 * event loops. Each accepted socket gets a pipeline of HTTP codec, aggregator, the one shared
 * JamRequestHandler and an idle-state handler. run blocks until the server channel closes, so
 * startOnBackground moves it onto its own thread.
 */
package cz.melranor.driver8.jamulator.http;

import cz.melranor.driver8.base.bootstrap.WebDriverServer;
import cz.melranor.driver8.netty.CombinedIdleStateHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.tinylog.Logger;

public class JamServer implements Runnable {

    private final int port;

    public JamServer(int port) {
        this.port = port;
    }

    @Override
    public void run() {

        // Created once per run, so every accepted channel shares this instance, which its Sharable
        // annotation permits.
        final JamRequestHandler jamRequestHandler = new JamRequestHandler();

        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            // Up to 1024 pending connections may queue in the accept backlog.
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);

            serverBootstrap.group(WebDriverServer.bossGroup, WebDriverServer.workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel socketChannel) {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            Logger.debug("[{}] New channel with {} on {}", pipeline.channel().id(), pipeline.channel().remoteAddress(), socketChannel.localAddress());
                            // The aggregator joins the request parts into one FullHttpRequest for
                            // the handler. A body over 20,000,000 bytes is rejected by the
                            // aggregator and never reaches the handler.
                            pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(20000000));  // using aggregator -> no need to do aggregation manually
                            // Running the handler on the business-logic group keeps request
                            // processing off the worker I/O threads.
                            pipeline.addLast(WebDriverServer.businessLogicGroup, jamRequestHandler);
                            pipeline.addLast("idleStateHandler", new CombinedIdleStateHandler(0 /* read idle */, 0 /* write idle */, 60 /*  reader and writer idle time */));
                        }
                    });

            // Bind and start to accept incoming connections.
            Channel channel = serverBootstrap.bind(port).sync().channel();

            Logger.debug("Server started and listening on port " + port);

            // Wait until the server socket is closed.
            channel.closeFuture().sync();
        } catch (InterruptedException e) {
            // An interrupt while binding or waiting only prints the stack trace, and run then
            // returns.
            e.printStackTrace();
        }

    }

    public void startOnBackground() {
        // The thread lives as long as run blocks, which is until the server channel closes.
        Thread t = new Thread(this, "J-init");
        t.start();
    }

}
