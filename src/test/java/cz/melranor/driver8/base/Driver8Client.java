/*
 * Boots a Driver8 inside this JVM on a free port and sends WebDriver requests to it with the JDK
 * HttpClient. The constructor picks a port and passes it to the server through a system property.
 * It then starts the server and blocks until that port accepts connections. After that, call sends
 * each request to base and records the HTTP status in lastStatus, and newSession builds on call.
 * Each call overwrites lastStatus, so read it straight after the call it belongs to.
 */
package cz.melranor.driver8.base;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Starts a Driver8 with the given initialisers on a free port and talks WebDriver JSON to it.
 */
public class Driver8Client {

    public static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public final String base;
    public int lastStatus;

    public Driver8Client(Driver8Initialiser... initialisers) throws Exception {
        int port = freePort();
        // The port reaches the server only through this JVM-wide property, so it must be set
        // before startup, and a later client overwrites it.
        System.setProperty(Driver8.PORT_PROPERTY, String.valueOf(port));
        new Driver8().startup(initialisers);
        // Waiting here keeps the first call from being refused if startup returns before the
        // server listens.
        waitForPort(port);
        base = "http://127.0.0.1:" + port;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes on return, so the port is
        // only free, not reserved, when Driver8 binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws InterruptedException {
        // Up to 100 attempts 100 ms apart, so the constructor gives up after roughly 10 s.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Nothing listens on port " + port);
    }

    /**
     * Sends the body (a Map serialised to JSON, or a String as it is) and returns the answer's
     * value; lastStatus holds the HTTP status.
     */
    public Object call(String method, String path, Object body) throws Exception {
        String text = body == null ? "" : body instanceof String ? (String) body : MAPPER.writeValueAsString(body);
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(text))
                .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        lastStatus = response.statusCode();
        // Every answer is parsed as a JSON object, and its value member is returned, which is null
        // when the member is absent.
        return MAPPER.readValue(response.body(), Map.class).get("value");
    }

    @SuppressWarnings("unchecked")
    public String newSession(Map<String, Object> capabilities) throws Exception {
        Map<String, Object> value = (Map<String, Object>) call("POST", "/session", Map.of("capabilities", Map.of("alwaysMatch", capabilities)));
        return (String) value.get("sessionId");
    }
}
