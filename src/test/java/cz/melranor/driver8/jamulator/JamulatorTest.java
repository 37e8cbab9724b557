/*
 * Tests the pn5-jamulator routes, which manage JavaScript rules of a mock HTTP server, together
 * with the mock server itself. start launches Driver8 with the Jamulator initialiser, waits for
 * the mock port and keeps the route prefix of one session. rule builds a rule whose when-function
 * matches /t/name, and add posts it through call. mock sends a POST to the mock server and returns
 * the status and body as one string. All tests of the class share the one Driver8 and session, and
 * each test uses its own rule names.
 */
package cz.melranor.driver8.jamulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.driver8.base.Driver8Client;
import cz.melranor.driver8.jamulator.engine.Jamulator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class JamulatorTest {

    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static Driver8Client client;
    static String routes;
    static int mockPort;

    @BeforeAll
    static void start() throws Exception {
        // Set once per JVM: the mock server starts only with the first JamulatorDriver8.
        if (System.getProperty(Jamulator.PORT_PROPERTY) == null) {
            System.setProperty(Jamulator.PORT_PROPERTY, String.valueOf(Driver8Client.freePort()));
        }
        // Driver8Client sets its own port property, while the mock port is read back from the
        // Jamulator property set above.
        client = new Driver8Client(new JamulatorDriver8());
        mockPort = Integer.getInteger(Jamulator.PORT_PROPERTY);
        // The mock server listens on its own port, which may open later than Driver8's, so that
        // port is waited for as well.
        Driver8Client.waitForPort(mockPort);
        routes = "/session/" + client.newSession(Map.of()) + "/pn5-jamulator/";
    }

    /** A rule answering requests to /t/name with the do-function's body. */
    static Map<String, Object> rule(String name, String doBody) {
        // A mutable map lets callers add resources or executionCount; the when-function compares
        // the request URI for equality with /t/name.
        return new HashMap<>(Map.of("name", name, "whenFunction", "function(ctx){return ctx.request.uri=='/t/" + name + "'}",
                "doFunction", "function(ctx){" + doBody + "}"));
    }

    static Object call(String route, Object... keyValues) throws Exception {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return client.call("POST", routes + route, body);
    }

    static Object add(Map<String, Object> rule, boolean replace) throws Exception {
        // Without replaceIfExists, adding a name that already exists answers success false, as
        // addRuleAndMockServer checks.
        return call("addRule", "rule", rule, "replaceIfExists", replace);
    }

    static String mock(String name) throws Exception {
        // The JSON body carries the who field that the echo rule reads.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mockPort + "/t/" + name))
                .POST(HttpRequest.BodyPublishers.ofString("{\"who\":\"Ann\"}")).build(), HttpResponse.BodyHandlers.ofString());
        // Joining status and body lets one assertion cover both; an unmatched request reads as 404
        // followed by an empty body.
        return response.statusCode() + " " + response.body();
    }

    @Test
    void addRuleAndMockServer() throws Exception {
        Map<String, Object> hello = rule("hello", "return ctx.createResponse(200,null,ctx.resources.text)");
        hello.put("resources", Map.of("text", "Hi"));
        assertEquals(true, ((Map<String, Object>) add(hello, false)).get("success"));
        add(rule("echo", "return ctx.createResponse(200,null,'Hi '+JSON.parse(ctx.request.body).who)"), false);
        assertEquals("200 Hi", mock("hello"));
        assertEquals("200 Hi Ann", mock("echo"));
        assertEquals("404 ", mock("none"));
        // A duplicate add is refused in the answer's success field, not with an HTTP error.
        assertEquals(false, ((Map<String, Object>) add(hello, false)).get("success"));
        // A body without a rule is an invalid argument with status 400.
        assertEquals("invalid argument", ((Map<String, Object>) call("addRule", "replaceIfExists", false)).get("error"));
        assertEquals(400, client.lastStatus);
    }

    @Test
    void ruleState() throws Exception {
        add(rule("state", "return ctx.createResponse(200,null,'on')"), false);
        call("ruleState", "ruleName", "state", "ruleAction", "disable", "ignoreMissing", false);
        assertEquals("404 ", mock("state"));
        call("ruleState", "ruleName", "state", "ruleAction", "enable", "ignoreMissing", false);
        assertEquals("200 on", mock("state"));
        // The action flip is rejected with 400.
        call("ruleState", "ruleName", "state", "ruleAction", "flip", "ignoreMissing", false);
        assertEquals(400, client.lastStatus);
    }

    @Test
    void deleteRule() throws Exception {
        add(rule("gone", "return ctx.createResponse(200,null,'x')"), false);
        assertEquals(true, ((Map<String, Object>) call("deleteRule", "ruleName", "gone", "ignoreMissing", false)).get("success"));
        assertEquals("404 ", mock("gone"));
    }

    @Test
    void getRulesAndGetLogs() throws Exception {
        add(rule("listed", "return ctx.createResponse(200,null,'x')"), false);
        add(rule("off", "return ctx.createResponse(200,null,'x')"), false);
        call("ruleState", "ruleName", "off", "ruleAction", "disable", "ignoreMissing", false);
        mock("listed");
        mock("unknown");
        List<Map<String, Object>> rules = (List<Map<String, Object>>) call("getRules");
        Map<String, Object> last = rules.get(rules.size() - 1);
        // The test expects off, added last here, at the end of getRules and marked inactive.
        assertEquals(List.of("off", false), List.of(last.get("name"), last.get("active")));
        Map<String, Object> listed = rules.stream().filter(r -> r.get("name").equals("listed")).findFirst().get();
        // Only the one request to /t/listed is logged on that rule, because the request to
        // /t/unknown matched no rule.
        assertEquals(1, ((List<?>) listed.get("logRecords")).size());

        // getLogs is expected to list the active rules in getRules order, followed by one entry
        // with a null name that collects unmatched requests.
        List<Object> names = rules.stream().filter(r -> (Boolean) r.get("active")).map(r -> r.get("name")).collect(Collectors.toList());
        names.add(null);
        List<Map<String, Object>> logs = (List<Map<String, Object>>) call("getLogs");
        assertEquals(names, logs.stream().map(r -> r.get("name")).collect(Collectors.toList()));
        List<Map<String, Object>> unmatched = (List<Map<String, Object>>) logs.get(logs.size() - 1).get("logRecords");
        // The newest unmatched record is the request to /t/unknown sent above.
        assertEquals("/t/unknown", ((Map<String, Object>) unmatched.get(unmatched.size() - 1).get("request")).get("uri"));
    }

    @Test
    void engineBranches() throws Exception {
        add(rule("swap", "return ctx.createResponse(200,null,'old')"), false);
        // Adding again with replace true swaps the do-function, so the mock now answers new.
        add(rule("swap", "return ctx.createResponse(200,null,'new')"), true);
        assertEquals("200 new", mock("swap"));

        assertEquals(false, ((Map<String, Object>) call("deleteRule", "ruleName", "nope", "ignoreMissing", false)).get("success"));
        // ignoreMissing turns the deletion of an unknown rule into success.
        assertEquals(true, ((Map<String, Object>) call("deleteRule", "ruleName", "nope", "ignoreMissing", true)).get("success"));

        Map<String, Object> once = rule("once", "return ctx.createResponse(200,null,'one')");
        // With executionCount 1 the rule answers once, then stops matching, and getRules shows the
        // count at 0.
        once.put("executionCount", 1);
        add(once, false);
        assertEquals("200 one", mock("once"));
        assertEquals("404 ", mock("once"));
        assertEquals(0, ((List<Map<String, Object>>) call("getRules")).stream()
                .filter(r -> "once".equals(r.get("name"))).findFirst().get().get("executionCount"));

        // fwd sends an outbound GET to the mock's own /t/swap and answers from the callback with
        // ctx.reply; the delayed response keeps the original request waiting until then.
        add(rule("fwd", "ctx.send(ctx.createOutboundRequest('GET','http','127.0.0.1'," + mockPort + ",'/t/swap',null,null,null,null),"
                + "function(r){ctx.reply(ctx.createResponse(200,null,'got '+r.content().toString(java.nio.charset.StandardCharsets.UTF_8)))});"
                + "return ctx.createDelayedResponse()"), false);
        assertEquals("200 got new", mock("fwd"));
        // flowPersisted keeps k after the put request, so the later request to take reads it back.
        add(rule("put", "ctx.flowPersisted.k='kept';return ctx.createResponse(200,null,'')"), false);
        add(rule("take", "return ctx.createResponse(200,null,ctx.flowPersisted.k)"), false);
        mock("put");
        assertEquals("200 kept", mock("take"));

        // schedule sends the reply after 200 ms, and the log record of late still holds that body.
        add(rule("late", "ctx.schedule(function(){ctx.reply(ctx.createResponse(200,null,'late'))},200);"
                + "return ctx.createDelayedResponse()"), false);
        assertEquals("200 late", mock("late"));
        Map<String, Object> late = ((List<Map<String, Object>>) call("getLogs")).stream()
                .filter(r -> "late".equals(r.get("name"))).findFirst().get();
        Map<String, Object> record = ((List<Map<String, Object>>) late.get("logRecords")).get(0);
        assertEquals("late", ((Map<String, Object>) record.get("response")).get("body"));
    }
}
