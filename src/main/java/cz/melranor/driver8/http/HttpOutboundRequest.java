/*
 * Holds one outgoing HTTP request as public final fields, set once by the constructor. The fields
 * are filled either directly or from a WebDriver fetch call's JSON parameters. In the JSON case,
 * absent values get defaults, headers become a string map and sslContext is left null.
 */
package cz.melranor.driver8.http;

import cz.melranor.driver8.base.rest.WebDriverRequest;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * An outgoing HTTP request as HttpClientSender sends it. httpAuthentication is basic (authUser,
 * authPassword), bearer (authToken), ntlm (authUser, authPassword, authDomain, authWorkstation) or
 * null for none; remoteTimeout is the read timeout in seconds.
 */
public class HttpOutboundRequest {
    public final String method;
    public final String protocol;
    public final String host;
    public final int port;
    public final String path;
    public final String query;
    /**
     * From the JSON constructor this is always a non-null HashMap with text values. The direct
     * constructor keeps whatever map it is given, including null.
     */
    public final Map<String, String> headers;
    public final String payload;
    /**
     * The JSON constructor always passes null here; only a direct caller can supply a context.
     */
    public final SSLContext sslContext;
    public final String httpAuthentication;
    public final String authUser;
    public final String authPassword;
    public final String authToken;
    public final String authDomain;
    public final String authWorkstation;
    /**
     * Seconds, as passed on to the read timeout; the JSON form defaults to 60.
     */
    public final int remoteTimeout;

    /**
     * Stores each argument as given, with no defaults or checks, and keeps the headers map itself
     * rather than a copy.
     */
    public HttpOutboundRequest(String method, String protocol, String host, int port, String path, String query, Map<String, String> headers, String payload, SSLContext sslContext, String httpAuthentication, String authUser, String authPassword, String authToken, String authDomain, String authWorkstation, int remoteTimeout) {
        this.method = method;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.payload = payload;
        this.sslContext = sslContext;
        this.httpAuthentication = httpAuthentication;
        this.authUser = authUser;
        this.authPassword = authPassword;
        this.authToken = authToken;
        this.authDomain = authDomain;
        this.authWorkstation = authWorkstation;
        this.remoteTimeout = remoteTimeout;
    }

    /**
     * Reads the same names from the fetch call's JSON. Defaults: method GET, protocol http, port
     * 80 (443 for https), path /, remoteTimeout 60.
     */
    public HttpOutboundRequest(WebDriverRequest request) {
        // Each value is cast to its field type, so a JSON value of another type fails with
        // ClassCastException; for example, a port sent as the text "8080" fails. Numbers go
        // through Number.intValue, so a port parsed as Integer, Long or Double all work. The port
        // default checks the protocol value itself: {"protocol":"https"} gives 443, while no
        // protocol or "http" gives 80.
        this((String) request.postParams.getOrDefault("method", "GET"),
                (String) request.postParams.getOrDefault("protocol", "http"),
                (String) request.postParams.get("host"),
                ((Number) request.postParams.getOrDefault("port", "https".equals(request.postParams.get("protocol")) ? 443 : 80)).intValue(),
                (String) request.postParams.getOrDefault("path", "/"),
                (String) request.postParams.get("query"),
                toStrings((Map<?, ?>) request.postParams.get("headers")),
                (String) request.postParams.get("payload"),
                null,
                (String) request.postParams.get("httpAuthentication"),
                (String) request.postParams.get("authUser"),
                (String) request.postParams.get("authPassword"),
                (String) request.postParams.get("authToken"),
                (String) request.postParams.get("authDomain"),
                (String) request.postParams.get("authWorkstation"),
                ((Number) request.postParams.getOrDefault("remoteTimeout", 60)).intValue());
    }

    /**
     * Turns each key and value into text with String.valueOf. For example, {"X-Count": 5} becomes
     * "X-Count" -> "5", and a JSON null value becomes the text "null". A missing headers object
     * gives an empty map, so later code need not check for null.
     */
    private static Map<String, String> toStrings(Map<?, ?> map) {
        Map<String, String> result = new HashMap<>();
        if (map != null) {
            map.forEach((key, value) -> result.put(String.valueOf(key), String.valueOf(value)));
        }
        return result;
    }

}
