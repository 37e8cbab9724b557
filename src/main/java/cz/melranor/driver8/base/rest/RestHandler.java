/*
 * Serialises the body of a RestResponse with one shared Jackson mapper and writes it as a single
 * full HTTP response. The routing layer's errors and every handler's answers all go out through
 * sendBackWD.
 */
package cz.melranor.driver8.base.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.tinylog.Logger;

/**
 * Writes WebDriver answers as JSON to the caller's channel.
 */
public abstract class RestHandler {

    /**
     * Also used by RestRequestHandler to parse request bodies. FAIL_ON_EMPTY_BEANS is off, so an
     * object with no serialisable properties becomes {} instead of failing.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static void sendBackWD(Channel channel, RestResponse restResponse) {
        byte[] json;
        try {
            json = MAPPER.writeValueAsBytes(restResponse.body);
        } catch (JsonProcessingException e) {
            Logger.error("Cannot serialise the answer: {}", e.getMessage());
            // The retry sends a map of two strings, which serialises without error, so this
            // recursion stops after one level. A null exception message becomes "" in
            // RestResponse.error.
            sendBackWD(channel, RestResponse.error(HttpResponseStatus.INTERNAL_SERVER_ERROR, "unknown error", e.getMessage()));
            return;
        }
        // wrappedBuffer shares the array instead of copying it; json is not touched after this.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, restResponse.status, Unpooled.wrappedBuffer(json));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        // The length is taken from the byte array Jackson produced, so it matches the buffer
        // exactly.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, json.length);
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache");
        Logger.debug("[{}] Answering {} with {} bytes", channel.id(), restResponse.status.code(), json.length);
        // The channel stays open after the write, so a client can send its next command on the
        // same connection.
        channel.writeAndFlush(response);
    }
}
