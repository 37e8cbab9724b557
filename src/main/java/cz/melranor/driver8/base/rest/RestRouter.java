package cz.melranor.driver8.base.rest;

import io.netty.handler.codec.http.HttpMethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The routes of this program, each a handler with its compiled path pattern.
 */
public class RestRouter {

    private static final RestRouter instance = new RestRouter();

    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public static RestRouter getInstance() {
        return instance;
    }

    /**
     * Adds the handler class once; registering a class again changes nothing.
     */
    public RestRouter registerHandler(Class<? extends WebDriverRequestHandler> handlerClass) {
        if (routes.stream().noneMatch(route -> route.handler.getClass() == handlerClass)) {
            try {
                WebDriverRequestHandler handler = handlerClass.getDeclaredConstructor().newInstance();
                routes.add(new Route(handler, Pattern.compile(handler.getPathPattern())));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create handler " + handlerClass.getName(), e);
            }
        }
        return this;
    }

    /**
     * The route for this method and path, with its matcher positioned on the path; null when none
     * matches.
     */
    public Route find(HttpMethod method, String path) {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.handler.getMethod().equals(method) && matcher.matches()) {
                return new Route(route.handler, route.pattern, matcher);
            }
        }
        return null;
    }

    public static class Route {
        public final WebDriverRequestHandler handler;
        final Pattern pattern;
        public Matcher matcher;

        Route(WebDriverRequestHandler handler, Pattern pattern) {
            this.handler = handler;
            this.pattern = pattern;
        }

        Route(WebDriverRequestHandler handler, Pattern pattern, Matcher matcher) {
            this(handler, pattern);
            this.matcher = matcher;
        }
    }
}
