/*
 * Boots a bare Driver8 and takes one session through its life. Creation echoes the alwaysMatch
 * capabilities. The test then checks three error forms: 400 invalid argument, 404 unknown command
 * and 404 invalid session id. The second DELETE fails only because the first one removed the
 * session.
 */
package cz.melranor.driver8.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class Driver8Test {

    @Test
    @SuppressWarnings("unchecked")
    void sessionRoutesAndErrorForms() throws Exception {
        Driver8Client client = new Driver8Client();

        Map<String, Object> created = (Map<String, Object>) client.call("POST", "/session",
                Map.of("capabilities", Map.of("alwaysMatch", Map.of("pn5:x", "y"))));
        assertEquals(200, client.lastStatus);
        assertEquals(Map.of("pn5:x", "y"), created.get("capabilities"));
        String id = (String) created.get("sessionId");

        // A String body is sent as it is, so the server receives text that is not valid JSON.
        Map<String, Object> error = (Map<String, Object>) client.call("POST", "/session", "{not json");
        assertEquals(400, client.lastStatus);
        assertEquals("invalid argument", error.get("error"));

        error = (Map<String, Object>) client.call("POST", "/nowhere", "{}");
        assertEquals(404, client.lastStatus);
        assertEquals("unknown command", error.get("error"));

        client.call("DELETE", "/session/" + id, null);
        assertEquals(200, client.lastStatus);
        error = (Map<String, Object>) client.call("DELETE", "/session/" + id, null);
        assertEquals(404, client.lastStatus);
        assertEquals("invalid session id", error.get("error"));
    }
}
