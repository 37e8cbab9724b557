/*
 * Fills the shared RestRouter singleton with routes before any connection is served. It then
 * builds the Netty pipeline that every accepted connection gets and hands it to WebDriverServer,
 * which binds on its own thread. Because of that, startup returns and logs without waiting for the
 * bind.
 */
package cz.melranor.driver8.base;

import cz.melranor.driver8.base.bootstrap.WebDriverServer;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestRouter;
import cz.melranor.driver8.base.webdriver.handlers.Session_delete;
import cz.melranor.driver8.base.webdriver.handlers.Session_new;
import cz.melranor.driver8.http.handlers.Http_fetch;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.tinylog.Logger;

/**
 * Starts the WebDriver server: registers the common routes, lets each initialiser add its own,
 * then serves on the port of the system property driver8.port (default 4444).
 */
public class Driver8 {

    public static final String PORT_PROPERTY = "driver8.port";
    public static final int DEFAULT_PORT = 4444;

    public void startup(Driver8Initialiser[] initialisers) {
        // The three common routes go in first. registerHandler ignores a class it already holds,
        // so an initialiser that registers one of them again adds nothing.
        RestRouter.getInstance()
                .registerHandler(Session_new.class)
                .registerHandler(Session_delete.class)
                .registerHandler(Http_fetch.class);
        // Initialisers run on the calling thread in array order, before the port is bound, so
        // their routes exist when the first request arrives.
        for (Driver8Initialiser initialiser : initialisers) {
            initialiser.initialise();
        }
        // Integer.getInteger falls back to 4444 when the property is absent or not a decimal
        // integer, e.g. -Ddriver8.port=abc still serves on 4444.
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        final RestRequestHandler restRequestHandler = new RestRequestHandler();
        new WebDriverServer(port, new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) {
                // The aggregator joins each request into one FullHttpRequest with at most 20000000
                // content bytes, the only message type RestRequestHandler accepts.
                socketChannel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(20000000));
                // Adding the handler with businessLogicGroup runs channelRead0 on those 32 threads
                // instead of the I/O worker loop, so a slow handler does not stall other
                // connections sharing that loop.
                socketChannel.pipeline().addLast(WebDriverServer.businessLogicGroup, restRequestHandler);
            }
        }).runOnBackground();
        Logger.info("Driver8 starting on port {}", port);
    }
}
