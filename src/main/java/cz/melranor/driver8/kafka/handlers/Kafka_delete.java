/*
 * Handles the delete-topic request. It requires a string "topic" in the POST payload, passes it to
 * the session's KafkaAdapter for deletion and sends back an empty RestResponse when deleteTopic
 * returns without throwing.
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

public class Kafka_delete implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/kafka/delete";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        String topic = (String) request.postParams.get("topic");
        // A missing topic is rejected here, before the session's adapter is fetched.
        Assert.assertNotNull("topic must be specified in the payload under the key 'topic'", topic);
        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        kafkaAdapter.deleteTopic(topic);
        RestHandler.sendBackWD(request.channel, new RestResponse());
    }
}
