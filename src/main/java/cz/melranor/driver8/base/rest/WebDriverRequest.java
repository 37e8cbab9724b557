package cz.melranor.driver8.base.rest;

import cz.melranor.driver8.base.webdriver.managers.Session;

import io.netty.channel.Channel;

import java.util.Map;

/**
 * A routed request: its JSON body as postParams, the channel to answer on, and its session (null
 * on routes outside a session).
 */
public class WebDriverRequest {

    public final String path;
    public final Map<String, Object> postParams;
    public final Channel channel;
    public final Session session;

    public WebDriverRequest(String path, Map<String, Object> postParams, Channel channel, Session session) {
        this.path = path;
        this.postParams = postParams;
        this.channel = channel;
        this.session = session;
    }
}
