/*
 * Takes each aggregated request on a businessLogicGroup thread and passes it through fixed steps:
 * route lookup, session lookup, JSON body parsing, then the route's handler. The first step that
 * fails answers with an error and stops the chain. On success nothing is written here, so every
 * handler must send its own answer.
 */
package cz.melranor.driver8.base.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import cz.melranor.driver8.base.webdriver.managers.Session;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.tinylog.Logger;

/**
 * Routes each WebDriver request to its handler: the JSON body becomes postParams and the session
 * is looked up from the path. Failures answer in WebDriver's error form.
 */
@ChannelHandler.Sharable
public class RestRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Compared as plain text against the handler's pattern. A route needs a session only when its
     * pattern contains the named group spelled exactly as in Session.regexpPrefix.
     */
    private static final String SESSION_GROUP = "(?<sessionId>";

    public static void logHandling(WebDriverRequest request) {
        Logger.info("[{}] Handling {}", request.channel.id(), request.path);
        // The parameters may hold keys and passwords, so they are logged at debug level only.
        Logger.debug("[{}] Parameters: {}", request.channel.id(), request.postParams);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
        // The query string is dropped before routing, e.g. /session/abc/url?x=1 is routed as
        // /session/abc/url.
        String path = new QueryStringDecoder(msg.uri()).path();
        Logger.debug("[{}] {} {}", ctx.channel().id(), msg.method(), path);

        // Routes are tried in registration order and the first whose method and full path match
        // wins.
        RestRouter.Route route = RestRouter.getInstance().find(msg.method(), path);
        if (route == null) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND, "unknown command", "No route for " + msg.method() + " " + path);
            return;
        }
        Session session = null;
        if (route.handler.getPathPattern().contains(SESSION_GROUP)) {
            // route.matcher has already matched the whole path in find, so the group can be read
            // without matching again.
            session = Session.get(route.matcher.group("sessionId"));
            if (session == null) {
                sendError(ctx, HttpResponseStatus.NOT_FOUND, "invalid session id", "No active session with id " + route.matcher.group("sessionId"));
                return;
            }
        }
        Map<String, Object> postParams;
        try {
            // The body is decoded as UTF-8 whatever charset the request declares.
            postParams = parseBody(msg.content().toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            sendError(ctx, HttpResponseStatus.BAD_REQUEST, "invalid argument", "The body is no JSON object: " + e.getMessage());
            return;
        }
        try {
            // Only exceptions thrown while handle runs are caught below; work the handler finishes
            // later on another thread must report its own errors.
            route.handler.handle(new WebDriverRequest(path, postParams, ctx.channel(), session));
        } catch (IllegalArgumentException e) {
            // Assert failures land here, so their message reaches the client as invalid argument
            // with status 400.
            sendError(ctx, HttpResponseStatus.BAD_REQUEST, "invalid argument", e.getMessage());
        } catch (Exception e) {
            Logger.error(e, "[{}] Handling {} failed", ctx.channel().id(), path);
            // String.valueOf yields the exception class plus any message and never null, as
            // RestResponse.error needs.
            sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "unknown error", String.valueOf(e));
        }
    }

    private static Map<String, Object> parseBody(String body) throws IOException {
        // An empty or whitespace-only body, as DELETE requests usually have, yields an empty map
        // instead of a parse error.
        if (body.isBlank()) {
            return new HashMap<>();
        }
        // A body that is a JSON array or string fails here with a Jackson exception, which is an
        // IOException and is answered as invalid argument.
        Map<String, Object> postParams = RestHandler.MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {
        });
        // The JSON literal null parses to null. It is replaced with a map so handlers can always
        // call postParams.get.
        return postParams == null ? new HashMap<>() : postParams;
    }

    private static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status, String error, String message) {
        RestHandler.sendBackWD(ctx.channel(), RestResponse.error(status, error, message));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Reached for errors that escape channelRead0's own catches. The connection is closed
        // without any HTTP answer.
        Logger.error("[{}] Unexpected error: {}", ctx.channel().id(), cause);
        ctx.close();
    }
}
