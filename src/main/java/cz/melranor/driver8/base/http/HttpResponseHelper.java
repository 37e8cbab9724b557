/*
 * Every builder here ends in the three-argument newResponse. It copies the body into a fresh
 * buffer as UTF-8, applies the given headers and only then sets the length. The two error variants
 * differ only in status and in whether the body is a message or a stack trace.
 */
package cz.melranor.driver8.base.http;

import cz.melranor.driver8.base.Utils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds complete HTTP responses with their Content-Length set.
 */
public abstract class HttpResponseHelper {

    /**
     * A 400 Bad Request with the message as plain text.
     */
    public static FullHttpResponse newErrorResponse(String message) {
        return newResponse(HttpResponseStatus.BAD_REQUEST, Map.of(HttpHeaderNames.CONTENT_TYPE.toString(), "text/plain;charset=utf-8"), message);
    }

    /**
     * The given status with the error's stack trace as plain text.
     */
    public static FullHttpResponse newErrorResponse(Throwable error, HttpResponseStatus status) {
        // The body is the whole trace, causes included, so it can run to many lines.
        return newResponse(status, Map.of(HttpHeaderNames.CONTENT_TYPE.toString(), "text/plain;charset=utf-8"), Utils.stackTraceToString(error));
    }

    public static FullHttpResponse newResponse(HttpResponseStatus status, Map<String, String> headers, String body) {
        // A null body becomes an empty buffer. copiedBuffer makes an unpooled copy, so the
        // response does not depend on the string afterwards.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body == null ? "" : body, StandardCharsets.UTF_8));
        // Null headers are allowed and add nothing; names in the map replace any value already
        // set.
        if (headers != null) {
            headers.forEach((name, value) -> response.headers().set(name, value));
        }
        // Set after the caller's headers, so a Content-Length passed in headers is replaced. It
        // counts encoded bytes, not characters, e.g. the body "é" gives 2.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    /**
     * The status alone, with an empty body.
     */
    public static FullHttpResponse newResponse(int code) {
        // With both headers and body null, the result carries only Content-Length 0.
        return newResponse(HttpResponseStatus.valueOf(code), null, null);
    }
}
