package cz.melranor.driver8.kafka.adapters;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.rest.WebDriverRequest;

/**
 * One record to write, from a request's POST params: topic (checked like SearchFilter's topic),
 * and optional partition (null lets the producer choose), key and value.
 */
public class Record {

    public final String topic;
    public final Integer partition;
    public final String key;
    public final String value;

    public Record(WebDriverRequest request)
        throws IllegalArgumentException
    {
        topic = (String) request.postParams.get("topic");
        Assert.assertRegexp(
            "topic name must satisfy to the following regexp pattern: " + SearchFilter.TOPIC_REGEXP_TEMPLATE + " but topic was " + topic,
            topic, SearchFilter.TOPIC_REGEXP_TEMPLATE);
        Object partitionObj = request.postParams.get("partition");
        partition = partitionObj == null ? null : Integer.valueOf(partitionObj.toString());
        key = (String) request.postParams.get("key");
        value = (String) request.postParams.get("value");
    }
}
