/*
 * Merges the two capability forms a client may send into one map and stores it in a new Session.
 * It answers with the generated session id and the merged capabilities.
 */
package cz.melranor.driver8.base.webdriver.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a session holding the capabilities of capabilities.alwaysMatch, or of the older
 * desiredCapabilities.
 */
public class Session_new implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return "/session";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        Map<String, Object> capabilities = new HashMap<>();
        // desiredCapabilities are copied first so that alwaysMatch, put afterwards, wins on a
        // shared key, e.g. desired {a:1} with alwaysMatch {a:2} gives a=2.
        Object desired = request.postParams.get("desiredCapabilities");
        if (desired instanceof Map) {
            capabilities.putAll((Map<String, Object>) desired);
        }
        Object w3c = request.postParams.get("capabilities");
        // Only alwaysMatch is read. A capabilities or alwaysMatch value that is not a JSON object
        // is ignored rather than rejected.
        if (w3c instanceof Map && ((Map<String, Object>) w3c).get("alwaysMatch") instanceof Map) {
            capabilities.putAll((Map<String, Object>) ((Map<String, Object>) w3c).get("alwaysMatch"));
        }
        Session session = Session.create(capabilities);
        // The map becomes the value, so the client sees {"value": {"sessionId": …, "capabilities":
        // …}}.
        RestHandler.sendBackWD(request.channel, new RestResponse(Map.of("sessionId", session.id, "capabilities", capabilities)));
    }
}
