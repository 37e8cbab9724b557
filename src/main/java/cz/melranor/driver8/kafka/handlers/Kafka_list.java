/*
 * Handles the list-topics request. It takes the session's KafkaAdapter and sends back whatever
 * listTopics returns, wrapped in a RestResponse.
 */
package cz.melranor.driver8.kafka.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.kafka.adapters.KafkaAdapter;

public class Kafka_list implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/kafka/list";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        // The request payload is not read; only the session decides which adapter, and so which
        // topics, are listed.
        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.listTopics()));
    }
}
