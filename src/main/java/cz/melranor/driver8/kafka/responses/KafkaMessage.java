/*
 * Holds one consumed Kafka record with String key and value as plain public fields: partition,
 * offset, key, value and timestamp, all copied in the constructor.
 */
package cz.melranor.driver8.kafka.responses;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class KafkaMessage {

    public final int partition;
    public final long offset;
    public final String key;
    public final String value;
    public final long timestamp;

    public KafkaMessage(ConsumerRecord<String, String> record) {
        partition = record.partition();
        key = record.key();
        value = record.value();
        offset = record.offset();
        timestamp = record.timestamp();
    }
}
