/*
 * Handles the read request. It builds a SearchFilter from the POST payload, passes it to the
 * session's KafkaAdapter.read and sends the result back wrapped in a RestResponse.
 */
package cz.melranor.driver8.kafka.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.kafka.adapters.KafkaAdapter;
import cz.melranor.driver8.kafka.adapters.SearchFilter;

public class Kafka_read implements WebDriverRequestHandler {
    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/kafka/read";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        // The SearchFilter constructor checks every criterion and throws on the first bad one, so
        // an invalid payload fails before read is called.
        SearchFilter searchFilter = new SearchFilter(request);
        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.read(searchFilter)));
    }
}
