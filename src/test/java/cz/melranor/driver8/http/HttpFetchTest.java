/*
 * Drives the pn5-http fetch route of one Driver8 session against a local JDK HttpServer that is
 * started once for the class. fetch fills in the host and port of that server, so each test passes
 * only path, method, query, payload and authentication params. The server echoes the method, the
 * request body and the Authorization header, so the answer's payload shows what Driver8 actually
 * sent. The tests cover text answers, binary detection with Base64 payloads, basic authentication
 * and the error for a refused connection.
 */
package cz.melranor.driver8.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import cz.melranor.driver8.base.Driver8Client;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test gets at most 10 seconds, so a hung fetch cannot stall the whole run.
 */
@Timeout(10)
class HttpFetchTest {

    static Driver8Client client;
    static String session;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free loopback port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the Content-Type of the query (none without one) and a body naming the
        // method, the request body and the Authorization header, or raw bytes on /bytes.
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = exchange.getRequestURI().getPath().equals("/bytes") ? new byte[]{(byte) 0x89, 'P', 0, 1}
                    : (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            if (query != null) {
                exchange.getResponseHeaders().set("Content-Type", query);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        client = new Driver8Client();
        session = client.newSession(Map.of());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fetch(Object... keysAndValues) throws Exception {
        // Map.of is immutable, hence the HashMap copy; a later pair replaces host or port, as the
        // refused-connection test does with port 1.
        Map<String, Object> params = new HashMap<>(Map.of("host", "127.0.0.1", "port", port));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (Map<String, Object>) client.call("POST", "/session/" + session + "/pn5-http/fetch", params);
    }

    @Test
    void fetchesText() throws Exception {
        Map<String, Object> value = fetch("method", "POST", "path", "/text", "query", "text/plain", "payload", "{\"a\":1}");
        assertEquals(200, value.get("status"));
        // The JDK server normalises header names, which is why the answer carries the key
        // Content-type.
        assertEquals("text/plain", ((Map<?, ?>) value.get("headers")).get("Content-type"));
        // The echo ends with null because no Authorization header was sent.
        assertEquals("POST {\"a\":1} null", value.get("payload"));
        assertEquals(false, value.get("binary"));
    }

    @Test
    void detectsBinary() throws Exception {
        // The image/png type alone makes the echoed text count as binary, and a binary payload
        // comes back Base64-encoded.
        Map<String, Object> png = fetch("path", "/text", "query", "image/png");
        assertEquals(true, png.get("binary"));
        assertEquals("R0VUICBudWxs", png.get("payload"));
        // The /bytes answer has no query and so no Content-Type, yet it is still reported as
        // binary.
        Map<String, Object> untyped = fetch("path", "/bytes");
        assertEquals(true, untyped.get("binary"));
        assertEquals("iVAAAQ==", untyped.get("payload"));
    }

    @Test
    void sendsBasicAuthorization() throws Exception {
        // Two spaces follow GET because the body is empty; the rest is the Basic header that
        // Driver8 built from authUser and authPassword.
        assertEquals("GET  Basic dTpwdw==", fetch("path", "/", "httpAuthentication", "basic", "authUser", "u", "authPassword", "pw").get("payload"));
    }

    @Test
    void answersRefusedConnectionWithError() throws Exception {
        // Port 1 is below the range of local ports, so the connection cannot meet itself.
        Map<String, Object> value = fetch("port", 1, "path", "/");
        assertEquals(500, client.lastStatus);
        assertEquals("unknown error", value.get("error"));
    }

}
