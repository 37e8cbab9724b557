/*
 * Pairs an HTTP status code with a response body string.
 */
package cz.melranor.driver8.jamulator.api;

public class HttpOutboundResponse {
    public int code;
    public String body;

    public HttpOutboundResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

}
