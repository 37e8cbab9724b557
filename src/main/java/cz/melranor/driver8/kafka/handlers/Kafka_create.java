/*
 * Handles the create-topic request. It takes the session's KafkaAdapter, requires a string "topic"
 * in the POST payload and asks the adapter to create that topic. It sends back an empty
 * RestResponse once the call returns.
 */
package cz.melranor.driver8.kafka.handlers;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.kafka.adapters.KafkaAdapter;

public class Kafka_create implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/kafka/create";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        // The adapter is looked up before the topic is checked, so this call runs even when the
        // payload has no topic.
        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        String topic = (String) request.postParams.get("topic");
        Assert.assertNotNull("topic must be specified in the payload under the key 'topic'", topic);
        kafkaAdapter.createTopic(topic);
        // This line is reached only if createTopic did not throw, so the empty response means
        // success.
        RestHandler.sendBackWD(request.channel, new RestResponse());
    }
}
