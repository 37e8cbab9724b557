/*
 * Bundles, for JavaScript run through Nashorn, what is needed to handle one incoming request: the
 * request, resources, per-flow and per-rule script state, and helpers to send onward requests,
 * reply, schedule callbacks and build responses. The private channel context, rule and log record
 * are supplied through setters. reply throws when the channel context is unset, and send files its
 * log record under whatever rule is set, which is null if none was set. The XML, signing and TLS
 * helpers delegate to DomParser, SoapSigner and CustomSSLContext.
 */
package cz.melranor.driver8.jamulator.api;

import cz.melranor.driver8.base.Utils;
import cz.melranor.driver8.base.bootstrap.WebDriverServer;
import cz.melranor.driver8.base.http.HttpResponseHelper;
import cz.melranor.driver8.http.CustomSSLContext;
import cz.melranor.driver8.http.HttpClientSender;
import cz.melranor.driver8.http.HttpOutboundRequest;
import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.engine.JamulatorRule;
import cz.melranor.driver8.jamulator.engine.RequestLogRecord;
import cz.melranor.driver8.jamulator.http.JamClientHandler;
import cz.melranor.driver8.jamulator.http.JamRequestHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.wss4j.common.crypto.Merlin;
import org.dom4j.Document;
import org.dom4j.Node;
import org.tinylog.Logger;

public class JamContext {
    public final HttpRequest request;
    public HashMap<String, String> resources;
    public ScriptObjectMirror flowPersisted;
    public ScriptObjectMirror ruleGlobals;
    /**
     * This is the channel the original request arrived on. reply writes its answer here, so it
     * must be set before any reply.
     */
    private ChannelHandlerContext initialChannelHandlerContext;
    private JamulatorRule rule;
    private RequestLogRecord logRecord;

    public void send(HttpOutboundRequest httpOutboundRequest, JSObject callback) {
        Logger.trace("Sending a forward http request with callback code: {}", fun2source(callback));
        // The forward request is logged before it is sent and stamped with wall-clock
        // milliseconds. The returned record is handed to JamClientHandler together with the
        // callback.
        RequestLogRecord requestLogRecord = Jamulator.getInstance().getHttpLogManager().addForwardRequestLogRecord(
                HttpRequest.fromHttpOutboundRequest(httpOutboundRequest),
                System.currentTimeMillis(),
                rule
        );
        HttpClientSender.send(
                WebDriverServer.workerGroup,
                httpOutboundRequest,
                new JamClientHandler(callback, requestLogRecord)
        );
    }

    public void reply(FullHttpResponse fullHttpResponse) {
        // The short form never keeps the connection alive.
        reply(fullHttpResponse, false);
    }

    public void reply(FullHttpResponse fullHttpResponse, boolean keepAlive) {
        if (initialChannelHandlerContext == null) {
            Logger.error("Error creating asynchronous response: Context not found.");
            // An unset context is logged and then rejected, so the script sees an exception.
            throw new IllegalStateException();
        }
        JamRequestHandler.reply(initialChannelHandlerContext, fullHttpResponse, keepAlive, logRecord);
    }

    public void schedule(JSObject callback, long delay) {
        Logger.trace("Scheduling in {} ms following code: {}", delay, fun2source(callback));
        // The callback runs later on the business logic group, not on the calling thread; delay is
        // in milliseconds.
        WebDriverServer.businessLogicGroup.schedule(() -> {
            long startTime = System.nanoTime();
            Logger.trace("Executing a job scheduled {}ms ago", delay);
            try {
                // The callback is called with a null this. Any exception is caught and logged, so
                // a failing job does not propagate to the executor.
                callback.call(null);
                // Nanoseconds divided by 1000 give microseconds; for example, 2,500,000 ns logs as
                // 2500 μs.
                Logger.trace("Executed job in {} μs", (System.nanoTime() - startTime) / 1000);
            } catch (Exception e) {
                Logger.error("Error executing scheduled job {}", fun2source(callback));
                Logger.error("Error message: {}", e.getMessage());
                Logger.error("Stacktrace: {}", Utils.stackTraceToString(e));
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Always returns null, the only value Void allows.
     */
    public Void createDelayedResponse() {
        return null;
    }

    public FullHttpResponse createResponse(int code, Map<String, String> headers, String body) {
        FullHttpResponse response;
        if (body != null) {
            // Default headers apply only when a body is given and no headers are. A
            // caller-supplied map gets no Content-Type added.
            if (headers == null) {
                headers = new HashMap<>();
                headers.put("Content-Type", "text/plain;charset=utf-8");
            }
            response = HttpResponseHelper.newResponse(
                    HttpResponseStatus.valueOf(code),
                    headers,
                    body
            );
        } else {
            // Without a body, the headers argument is ignored and only the status code is used.
            response = HttpResponseHelper.newResponse(code);
        }
        return response;
    }

    public HttpOutboundRequest createOutboundRequest(String method, String protocol, String host, int port, String path, String query, Map<String, String> headers, String payload, SSLContext sslContext) {
        // Authentication fields are left null, and 60 is passed as the remote timeout.
        return new HttpOutboundRequest(
                method, protocol, host, port, path, query, headers, payload, sslContext, null, null, null, null, null, null, 60
        );
    }

    /**
     * Unlike the constructor, this overload takes payload after the authentication fields and
     * reorders it here, so callers must follow this parameter order.
     */
    public HttpOutboundRequest createOutboundRequest(String method, String protocol, String host, int port, String path, String query, Map<String, String> headers, SSLContext sslContext, String httpAuthentication, String authUser, String authPassword, String authToken, String authDomain, String authWorkstation, String payload, int remoteTimeout) {
        return new HttpOutboundRequest(
                method, protocol, host, port, path, query, headers, payload,
                sslContext, httpAuthentication, authUser, authPassword, authToken, authDomain, authWorkstation, remoteTimeout
        );
    }

    public Document getDomFromXml(String xml) {
        return DomParser.getDomFromXml(xml);
    }

    public List<Node> selectNodes(Document document, String xpath, String namespacePrefix, String namespaceUri) {
        return DomParser.selectNodes(document, xpath, namespacePrefix, namespaceUri);
    }

    public Node selectSingleNode(Document document, String xpath, String namespacePrefix, String namespaceUri) {
        return DomParser.selectSingleNode(document, xpath, namespacePrefix, namespaceUri);
    }

    public Merlin getMerlinCrypto(String privateKey, String certificate) {
        return SoapSigner.getMerlinCrypto(privateKey, certificate);
    }

    public SSLContext getCustomSSLContext(String privateKey, String certificate) {
        return CustomSSLContext.createCustomSSLContext(privateKey, certificate);
    }

    public String getSoapSignature(String content, Merlin crypto) {
        return SoapSigner.getSignature(content, crypto);
    }

    public String fun2source(JSObject function) {
        if (function == null) {
            return "null";
        }
        // Squeezes runs of whitespace into one space, then drops spaces after and before the
        // listed punctuation to give one-line log output. For example, a multi-line "function () {
        // x = 1; }" becomes "function(){x=1;}".
        return function.toString()
                .replaceAll("[\\r\\n\\t ]+", " ")
                .replaceAll("([-,=;()+*/{}]) ", "$1")
                .replaceAll(" ([-,=;()+*/{}])", "$1");

    }

    public JamContext(HttpRequest httpRequest) {
        this.request = httpRequest;
    }

    public void setResources(HashMap<String, String> resources) {
        this.resources = resources;
    }

    public void setRule(JamulatorRule rule) {
        this.rule = rule;
    }

    public void setLogRecord(RequestLogRecord logRecord) {
        this.logRecord = logRecord;
    }

    public void setRuleGlobals(ScriptObjectMirror ruleGlobals) {
        this.ruleGlobals = ruleGlobals;
    }

    public void setInitialChannelHandlerContext(ChannelHandlerContext ctx) {
        this.initialChannelHandlerContext = ctx;
    }

}
