package cz.melranor.driver8.base.rest;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;

/**
 * An answer to send back: its HTTP status and the object serialised as its JSON body, always of
 * the form {"value": …}.
 */
public class RestResponse {

    public final HttpResponseStatus status;
    public final ResponseWithValue<?> body;

    /**
     * Success without a value: {"value": null}.
     */
    public RestResponse() {
        this(HttpResponseStatus.OK, new ResponseWithValue<>());
    }

    /**
     * Success; a response that is no ResponseWithValue becomes the value.
     */
    public RestResponse(Object response) {
        this(HttpResponseStatus.OK, wrap(response));
    }

    private RestResponse(HttpResponseStatus status, ResponseWithValue<?> body) {
        this.status = status;
        this.body = body;
    }

    /**
     * WebDriver's error form: {"value": {"error": …, "message": …}}.
     */
    public static RestResponse error(HttpResponseStatus status, String error, String message) {
        ResponseWithValue<Map<String, String>> body = new ResponseWithValue<>();
        body.value = Map.of("error", error, "message", message == null ? "" : message);
        return new RestResponse(status, body);
    }

    private static ResponseWithValue<?> wrap(Object response) {
        if (response instanceof ResponseWithValue) {
            return (ResponseWithValue<?>) response;
        }
        ResponseWithValue<Object> body = new ResponseWithValue<>();
        body.value = response;
        return body;
    }
}
