package cz.melranor.driver8.jamulator.api;

import cz.melranor.driver8.http.HttpOutboundRequest;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.CharsetUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request as rule scripts read it and the log keeps it: method, URI, headers (the last of
 * repeated names wins) and body text.
 */
public class HttpRequest {
    public String method;
    public String uri;
    public Map<String, String> headers = new LinkedHashMap<>();
    public String body;

    private HttpRequest() {
    }

    /**
     * An incoming request; uri is the request target as sent, path and query.
     */
    public HttpRequest(FullHttpRequest fullHttpRequest) {
        method = fullHttpRequest.method().name();
        uri = fullHttpRequest.uri();
        fullHttpRequest.headers().forEach(header -> headers.put(header.getKey(), header.getValue()));
        body = fullHttpRequest.content().toString(CharsetUtil.UTF_8);
    }

    /**
     * A forwarded request; uri is absolute, built from protocol, host, port, path and query.
     */
    public static HttpRequest fromHttpOutboundRequest(HttpOutboundRequest outbound) {
        HttpRequest request = new HttpRequest();
        request.method = outbound.method;
        request.uri = outbound.protocol + "://" + outbound.host + ":" + outbound.port + outbound.path
                + (outbound.query == null || outbound.query.isEmpty() ? "" : "?" + outbound.query);
        if (outbound.headers != null) {
            request.headers.putAll(outbound.headers);
        }
        request.body = outbound.payload;
        return request;
    }

}
