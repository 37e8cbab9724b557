/*
 * Tests the Mongo driver end to end through Driver8Client against an in-memory MongoDB server on a
 * local port. The server, client and session are static and shared, set up once before all tests
 * and shut down after. Each check posts a query body to the session's mongo/execute route through
 * run and compares the reply map.
 */
package cz.melranor.driver8.mongo;

import static cz.melranor.driver8.mongo.handlers.MongoCapabilities.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.melranor.driver8.base.Driver8Client;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoDriver8Test {

    static final MongoServer SERVER = new MongoServer(new MemoryBackend());
    static Driver8Client client;
    static String session;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalAddress reads back for the
        // session's MONGO_PORT.
        SERVER.bind(new InetSocketAddress("127.0.0.1", 0));
        client = new Driver8Client(new MongoDriver8());
        session = client.newSession(Map.of(MONGO_HOSTNAME, "127.0.0.1", MONGO_PORT, SERVER.getLocalAddress().getPort(),
                MONGO_DATABASE, "shop", QUERY_TIMEOUT, 10));
    }

    @AfterAll
    static void stop() {
        SERVER.shutdownNow();
    }

    static Object run(Object body) throws Exception {
        // The status of the last call is left in client.lastStatus, which the error checks read.
        return client.call("POST", "/session/" + session + "/mongo/execute", body);
    }

    @Test
    void executeRunsTheCommand() throws Exception {
        assertEquals(Map.of("affectedCount", 2), run(Map.of("query", "{insert: 'a', documents: [{x: 1}, {x: 2}]}")));
    }

    @Test
    void cursorRepliesAreRowsOtherRepliesCounts() throws Exception {
        run(Map.of("query", "{insert: 'b', documents: [{_id: 1, n: 'p'}, {_id: 2, n: 'q', c: 'red'}, {_id: 3, n: 'r'}]}"));
        // batchSize 1: every row after the first comes from a getMore
        assertEquals(Map.of("body", Map.of("num_rows", 3, "columns", List.of("_id", "n", "c"),
                "rows", List.of(Arrays.asList(1, "p", null), List.of(2, "q", "red"), Arrays.asList(3, "r", null)))),
                run(Map.of("query", "{find: 'b', sort: {_id: 1}, batchSize: 1}")));
        // The filter _id > 1 matches documents 2 and 3, so two are counted.
        assertEquals(Map.of("affectedCount", 2), run(Map.of("query", "{update: 'b', updates: [{q: {_id: {$gt: 1}}, u: {$set: {c: 'x'}}, multi: true}]}")));
        assertEquals(Map.of("affectedCount", 0), run(Map.of("query", "{create: 'c'}")));
        // A body with no query key is expected to yield status 400.
        run(Map.of());
        assertEquals(400, client.lastStatus);
        // An unknown command name is expected to yield status 500.
        run(Map.of("query", "{nosuch: 1}"));
        assertEquals(500, client.lastStatus);
    }
}
