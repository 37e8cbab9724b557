/*
 * Gives each session one Kafka connection, made on first use from a session capability, for topic
 * administration, single-record writes and filtered reads. Admin calls and writes wait on their
 * futures, so broker failures surface as ExecutionException to the caller. Each read builds and
 * closes its own consumer. It assigns partitions directly, picks a start position from the filter,
 * polls until its stop rules hold, and commits offsets only when a consumer group is named. close
 * shuts the producer, then the admin client.
 */
package cz.melranor.driver8.kafka.adapters;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.kafka.responses.KafkaMessage;
import cz.melranor.driver8.kafka.responses.KafkaReadResponse;
import cz.melranor.driver8.kafka.responses.KafkaWriteResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.tinylog.Logger;

/**
 * A session's connection to Kafka: an admin client and a producer to the bootstrap servers named by
 * the session capability {@value #BOOTSTRAP_SERVERS_CAPABILITY}; every read uses a consumer of its
 * own. Closed with the session.
 */
public class KafkaAdapter implements AutoCloseable {

    public static final String BOOTSTRAP_SERVERS_CAPABILITY = "pn5:kafkaBootstrapServers";

    /**
     * Kept so that each read can build its own consumer with consumer-specific properties.
     */
    private final String bootstrapServers;
    private final Admin admin;
    private final KafkaProducer<String, String> producer;

    private KafkaAdapter(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
        Properties props = new Properties();
        // The admin client is created while the properties hold only the servers; the serializer
        // keys are added afterwards, for the producer alone.
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        admin = Admin.create(props);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        producer = new KafkaProducer<>(props);
    }

    /**
     * The session's adapter, connected on first use.
     */
    public static KafkaAdapter get(Session session) {
        return session.getAdapter(KafkaAdapter.class, () -> {
            Object servers = session.getCapability(BOOTSTRAP_SERVERS_CAPABILITY);
            // A missing capability fails here, before any Kafka client is created.
            Assert.assertNotNull("capability " + BOOTSTRAP_SERVERS_CAPABILITY + " must name the Kafka bootstrap servers", servers);
            Logger.info("Connecting to Kafka at {}", servers);
            return new KafkaAdapter(servers.toString());
        });
    }

    /**
     * Creates the topic with the broker's default partitions and replication, once the broker has.
     */
    public void createTopic(String topic) throws ExecutionException, InterruptedException {
        // Empty partition count and replication let the broker apply its own defaults. Waiting on
        // all() means an existing topic or a refusal is thrown as ExecutionException.
        admin.createTopics(List.of(new NewTopic(topic, Optional.empty(), Optional.empty()))).all().get();
        Logger.info("Created topic {}", topic);
    }

    public void deleteTopic(String topic) throws ExecutionException, InterruptedException {
        admin.deleteTopics(List.of(topic)).all().get();
        Logger.info("Deleted topic {}", topic);
    }

    public List<String> listTopics() throws ExecutionException, InterruptedException {
        List<String> topics = new ArrayList<>(admin.listTopics().names().get());
        // Sorted into natural order so the listing is the same each time.
        topics.sort(null);
        return topics;
    }

    public KafkaWriteResponse write(Record record) throws ExecutionException, InterruptedException {
        // Blocks until the send completes, so the response is built from the record's acknowledged
        // metadata.
        return new KafkaWriteResponse(producer.send(
            new ProducerRecord<>(record.topic, record.partition, record.key, record.value)).get());
    }

    /**
     * Reads the filter's partitions (all when none is named) from the filter's offset, or the last
     * tailOffsets of each partition, or the first record at or after dateStart, or else the consumer
     * group's committed position, or the beginning. It keeps the records stamped within
     * [dateStart, dateEnd], at most maxCount of them, and reads on until it has caught up with the
     * ends the partitions had at the start and dateEnd has come. A consumer group commits the
     * position after the last record it went through.
     */
    public KafkaReadResponse read(SearchFilter filter) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        // Positions are committed only by the explicit commit at the end of read, and only when a
        // group is named.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // Used when a named group has no committed position, so such a group starts at each
        // partition's beginning.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
        if (filter.consumerGroupId != null) {
            props.put(ConsumerConfig.GROUP_ID_CONFIG, filter.consumerGroupId);
        }
        List<KafkaMessage> messages = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            List<TopicPartition> partitions = consumer.partitionsFor(filter.topic).stream()
                .filter(info -> filter.partition == SearchFilter.ANY_PARTITION || info.partition() == filter.partition)
                .map(info -> new TopicPartition(info.topic(), info.partition()))
                .toList();
            // No partition matched the filter, for example partition 7 asked of a three-partition
            // topic; the result is empty.
            if (partitions.isEmpty()) {
                return new KafkaReadResponse(messages);
            }
            // Assigning directly means no group rebalancing; the group id only supplies committed
            // positions and receives the final commit.
            consumer.assign(partitions);
            // End offsets are taken once, before reading. Records written later are read only
            // while dateEnd has not yet come.
            Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
            if (filter.offset != SearchFilter.ANY_OFFSET) {
                partitions.forEach(partition -> consumer.seek(partition, filter.offset));
            } else if (filter.tailOffsets != SearchFilter.ANY_OFFSET) {
                Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(partitions);
                // Steps back tailOffsets from each end, but never before the beginning. Example:
                // beginning 10, end 50 and tailOffsets 5 give 45; tailOffsets 100 gives max(10,
                // -50) = 10.
                partitions.forEach(partition -> consumer.seek(partition,
                    Math.max(beginnings.get(partition), ends.get(partition) - filter.tailOffsets)));
            } else if (filter.dateStart != SearchFilter.ANY_DATE) {
                Map<TopicPartition, Long> times = new HashMap<>();
                partitions.forEach(partition -> times.put(partition, filter.dateStart));
                Map<TopicPartition, OffsetAndTimestamp> found = consumer.offsetsForTimes(times);
                partitions.forEach(partition -> consumer.seek(partition,
                    found.get(partition) == null ? ends.get(partition) : found.get(partition).offset()));
            } else if (filter.consumerGroupId == null) {
                // With a group and no other start rule, nothing is sought: the committed position
                // is used, or earliest when there is none.
                consumer.seekToBeginning(partitions);
            }
            Map<TopicPartition, OffsetAndMetadata> read = new HashMap<>();
            // Polls while fewer than maxCount records are kept and either dateEnd is still ahead
            // or some partition is behind the end seen at start. If dateEnd has passed and all
            // positions are at their ends, the loop ends before any poll.
            while (messages.size() < filter.maxCount
                && (System.currentTimeMillis() < filter.dateEnd
                    || partitions.stream().anyMatch(partition -> consumer.position(partition) < ends.get(partition)))) {
                // Waits for the time left until dateEnd, but at least 100 ms. For example, dateEnd
                // 3000 ms ahead waits 3000 ms; a past dateEnd waits 100 ms.
                long wait = Math.max(100, filter.dateEnd - System.currentTimeMillis());
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(wait))) {
                    // The rest of the batch is skipped without recording offsets, so a group
                    // commit leaves those records to be read again next time.
                    if (messages.size() >= filter.maxCount) {
                        break;
                    }
                    // Offset + 1 is the next record to read; it is noted even for records outside
                    // the time window.
                    read.put(new TopicPartition(record.topic(), record.partition()), new OffsetAndMetadata(record.offset() + 1));
                    // Both time bounds are inclusive.
                    if (record.timestamp() >= filter.dateStart && record.timestamp() <= filter.dateEnd) {
                        messages.add(new KafkaMessage(record));
                    }
                }
            }
            if (filter.consumerGroupId != null && !read.isEmpty()) {
                // Commits only partitions that returned records, and waits for the broker to
                // accept the commit.
                consumer.commitSync(read);
            }
        }
        return new KafkaReadResponse(messages);
    }

    @Override
    public void close() {
        producer.close();
        admin.close();
    }
}
