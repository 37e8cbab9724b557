/*
 * Tests the kafka routes of a Driver8 session against a running broker. Every topic name starts
 * with RUN, which comes from the start time, so repeated runs on one broker use fresh topics.
 * topic creates a topic and checks for status 200, write posts a record and returns its metadata,
 * and read returns the messages after checking for 200. call builds the request body from
 * alternating keys and values.
 */
package cz.melranor.driver8.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.melranor.driver8.base.Driver8Client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the broker of stubs/kafka.sh, or the one named by -Dkafka.bootstrap.
 */
@SuppressWarnings("unchecked")
class KafkaDriver8Test {

    static final String RUN = "t" + System.currentTimeMillis();
    static Driver8Client client;
    static String prefix;

    @BeforeAll
    static void start() throws Exception {
        client = new Driver8Client(new KafkaDriver8());
        // The broker address reaches the session as a capability, taken from the kafka.bootstrap
        // property or the local default.
        prefix = "/session/" + client.newSession(Map.of("pn5:kafkaBootstrapServers",
                System.getProperty("kafka.bootstrap", "127.0.0.1:9092"))) + "/kafka/";
    }

    static Object call(String route, Object... keysAndValues) throws Exception {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return client.call("POST", prefix + route, body);
    }

    static String topic(String name) throws Exception {
        call("create", "topic", RUN + name);
        assertEquals(200, client.lastStatus);
        return RUN + name;
    }

    static Map<String, Object> write(String topic, String key) throws Exception {
        return (Map<String, Object>) call("write", "topic", topic, "key", key, "value", "v" + key);
    }

    static List<Map<String, Object>> read(Object... criteria) throws Exception {
        Object value = call("read", criteria);
        // The answer's value serves as the failure message, so a failed read shows the server's
        // reason.
        assertEquals(200, client.lastStatus, String.valueOf(value));
        return (List<Map<String, Object>>) ((Map<String, Object>) value).get("messages");
    }

    static List<Object> keys(List<Map<String, Object>> messages) {
        return messages.stream().map(m -> m.get("key")).toList();
    }

    @Test
    void createAndList() throws Exception {
        String topic = topic("c");
        assertTrue(((List<String>) call("list")).contains(topic));
        // A create without a topic is rejected with 400.
        call("create");
        assertEquals(400, client.lastStatus);
    }

    @Test
    void delete() throws Exception {
        String topic = topic("d");
        call("delete", "topic", topic);
        assertEquals(200, client.lastStatus);
        // The broker's metadata follows a deletion a moment later.
        long deadline = System.currentTimeMillis() + 5_000;
        // The loop polls every 200 ms until the topic leaves the list or 5 s have passed.
        while (((List<String>) call("list")).contains(topic) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertFalse(((List<String>) call("list")).contains(topic));
    }

    @Test
    void write() throws Exception {
        String topic = topic("w");
        // The first record of a new topic gets offset 0, and the second lands in partition 0 at
        // offset 1.
        assertEquals(0, write(topic, "a").get("offset"));
        Map<String, Object> second = write(topic, "b");
        assertEquals(1, second.get("offset"));
        assertEquals(0, second.get("partition"));
        // The space in bad topic fails the topic pattern check, giving 400.
        call("write", "topic", "bad topic", "value", "x");
        assertEquals(400, client.lastStatus);
    }

    @Test
    void read() throws Exception {
        String topic = topic("r");
        long written = (Long) write(topic, "a").get("timestamp");
        write(topic, "b");
        List<Map<String, Object>> messages = read("topic", topic);
        assertEquals(List.of("a", "b"), keys(messages));
        assertEquals("va", messages.get(0).get("value"));
        assertEquals(written, messages.get(0).get("timestamp"));
        call("read", "topic", "bad topic");
        assertEquals(400, client.lastStatus);
        // A negative partition is rejected as an invalid argument.
        call("read", "topic", topic, "partition", -5);
        assertEquals(400, client.lastStatus);
    }

    /**
     * dateEnd now stops a read once it has caught up, rather than 2 s later.
     */
    @Test
    void readCriteria() throws Exception {
        String topic = topic("rc");
        write(topic, "a");
        long second = ((Number) write(topic, "b").get("timestamp")).longValue();
        write(topic, "c");
        long now = System.currentTimeMillis();
        // With a, b and c at offsets 0, 1 and 2, offset 1 gives b and c, tailOffsets 1 gives the
        // last one, c, maxCount 2 gives a and b, and maxCount -1 gives all three.
        assertEquals(List.of("b", "c"), keys(read("topic", topic, "offset", 1, "dateEnd", now)));
        assertEquals(List.of("c"), keys(read("topic", topic, "tailOffsets", 1, "dateEnd", now)));
        assertEquals(List.of("a", "b"), keys(read("topic", topic, "maxCount", 2, "dateEnd", now)));
        assertEquals(List.of("a", "b", "c"), keys(read("topic", topic, "maxCount", -1, "dateEnd", now)));
        // Setting dateStart and dateEnd both to b's timestamp is expected to return b alone, so
        // both bounds are inclusive.
        assertEquals(List.of("b"), keys(read("topic", topic, "dateStart", second, "dateEnd", second)));
        // An absent partition is expected to give an empty list rather than an error.
        assertEquals(List.of(), keys(read("topic", topic, "partition", 7, "dateEnd", now)));

        String group = RUN + "g";
        assertEquals(List.of("a", "b"), keys(read("topic", topic, "consumerGroupId", group, "maxCount", 2, "dateEnd", now)));
        write(topic, "d");
        // The group kept its place after reading a and b, so its next read starts at c and finds c
        // and d.
        assertEquals(List.of("c", "d"), keys(read("topic", topic, "consumerGroupId", group, "dateEnd", System.currentTimeMillis())));

        // By default a read waits 2 s for records written meanwhile.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                write(topic, "e");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Without dateEnd the read waits for its default time, and the group resumes after d, so
        // only e from the thread comes back.
        assertEquals(List.of("e"), keys(read("topic", topic, "consumerGroupId", group)));
    }
}
