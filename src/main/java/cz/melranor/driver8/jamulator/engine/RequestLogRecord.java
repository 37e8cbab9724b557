/*
 * Holds one logged HTTP exchange: the request, either a response or a failure's stack trace as
 * text, a start time the caller supplies, and a flag for incoming versus outgoing traffic. The
 * fields are public and mutable, so handlers can fill in the response after the record is built.
 */
package cz.melranor.driver8.jamulator.engine;

import cz.melranor.driver8.jamulator.api.HttpRequest;
import cz.melranor.driver8.jamulator.api.HttpResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RequestLogRecord {

    /**
     * Defaults to true; only the four-argument constructor sets it.
     */
    public Boolean incoming = true;

    public HttpRequest request;

    public HttpResponse response;

    public long startTime;

    public String error;

    public RequestLogRecord(HttpRequest request, HttpResponse response, long startTime) {
        this.request = request;
        this.response = response;
        this.startTime = startTime;
    }

    public RequestLogRecord(HttpRequest request, HttpResponse response, long startTime, Boolean incoming) {
        this.request = request;
        this.response = response;
        this.startTime = startTime;
        this.incoming = incoming;
    }

    /**
     * This constructor leaves response null and incoming true. The full stack trace is captured as
     * a string through a StringWriter.
     */
    public RequestLogRecord(HttpRequest request, long startTime, Throwable error) {
        this.request = request;
        this.startTime = startTime;
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        this.error = sw.toString();
    }

}
