package cz.melranor.driver8.kafka.responses;

import cz.melranor.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

/**
 * Wraps a list of KafkaMessage objects as the value of a read response, nested inside MessageList
 * under a field named messages.
 */
public class KafkaReadResponse extends ResponseWithValue<KafkaReadResponse.MessageList> {

    public KafkaReadResponse(List<KafkaMessage> kafkaMessageList)
    {
        value = new MessageList(kafkaMessageList);
    }

    public static class MessageList {
        public List<KafkaMessage> messages;

        MessageList(List<KafkaMessage> kafkaMessageList)
        {
            // The list reference is stored as is, so later changes to the caller's list show
            // through in the response.
            messages = kafkaMessageList;
        }
    }
}
