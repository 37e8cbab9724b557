package cz.melranor.driver8.jamulator.api;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response as kept in the log: status code, headers (the last of repeated names wins) and body
 * text.
 */
public class HttpResponse {
    public int code;
    public Map<String, String> headers = new LinkedHashMap<>();
    public String body;

    /**
     * Null for null, so an exchange whose reply is still to come logs no response.
     */
    public static HttpResponse fromFullHttpResponse(FullHttpResponse fullHttpResponse) {
        if (fullHttpResponse == null) {
            return null;
        }
        HttpResponse response = new HttpResponse();
        response.code = fullHttpResponse.status().code();
        fullHttpResponse.headers().forEach(header -> response.headers.put(header.getKey(), header.getValue()));
        response.body = fullHttpResponse.content().toString(CharsetUtil.UTF_8);
        return response;
    }

}
