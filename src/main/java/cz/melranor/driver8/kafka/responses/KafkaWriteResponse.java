/*
 * Wraps the RecordMetadata of a produced record as the value of a write response. The nested item
 * copies the offset, timestamp, serialized key and value sizes and the partition at construction,
 * so the response keeps those numbers without holding on to the metadata object.
 */
package cz.melranor.driver8.kafka.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaWriteResponse extends ResponseWithValue<KafkaWriteResponse.RecordMetadataItem> {

    public KafkaWriteResponse(RecordMetadata recordMetadata)
    {
        value = new RecordMetadataItem(recordMetadata);
    }

    public static class RecordMetadataItem {
        public final long offset;
        public final long timestamp;
        public final int serializedKeySize;
        public final int serializedValueSize;
        public final int partition;

        /**
         * Package-private, so items are created only through the KafkaWriteResponse constructor,
         * each from one RecordMetadata.
         */
        RecordMetadataItem(RecordMetadata recordMetadata)
        {
            offset = recordMetadata.offset();
            timestamp = recordMetadata.timestamp();
            serializedKeySize = recordMetadata.serializedKeySize();
            serializedValueSize = recordMetadata.serializedValueSize();
            partition = recordMetadata.partition();
        }
    }
}
