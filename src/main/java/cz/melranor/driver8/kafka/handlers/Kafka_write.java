/*
 * Handles the write request. It builds a Record from the request, passes it to the session's
 * KafkaAdapter.write and sends whatever write returns back in a RestResponse.
 */
package cz.melranor.driver8.kafka.handlers;

import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.kafka.adapters.KafkaAdapter;
import cz.melranor.driver8.kafka.adapters.Record;

public class Kafka_write implements WebDriverRequestHandler {
    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/kafka/write";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        // The payload is read by the Record constructor, so any check on the message fields
        // happens there before write is called.
        Record record = new Record(request);
        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.write(record)));
    }
 }
