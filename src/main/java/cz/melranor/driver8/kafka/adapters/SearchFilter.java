/*
 * Turns the POST parameters of a Kafka read request into a fixed set of checked search criteria.
 * The constructor takes each parameter from the request's postParams and passes it to its own
 * static parse method. That method either returns a default or a -1 sentinel for a missing value,
 * or parses the given value and checks it through Assert. The fields are assigned one after
 * another, so the first bad parameter throws and no filter is built.
 */
package cz.melranor.driver8.kafka.adapters;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.rest.WebDriverRequest;

import java.time.Instant;

public class SearchFilter {
    private static final Long DEFAULT_MAX_COUNT = 1000L;
    static final Long MAX_ALLOWED_MAX_COUNT = 10000L;
    /**
     * Both future limits are in milliseconds: they are added to Instant.now().toEpochMilli(), and
     * the dateEnd message divides MAX_ALLOWED_FUTURE by 1000 to report 60 seconds.
     */
    static final Long DEFAULT_FUTURE = 2000L;
    static final Long MAX_ALLOWED_FUTURE = 60000L;
    private static final int MAX_ALLOWED_PARTITION_ID = 200000;
    /**
     * The topic and consumer group id checks both use this pattern: 1 to 249 characters drawn from
     * letters, digits, dash, dot and underscore.
     */
    static final String TOPIC_REGEXP_TEMPLATE = "[-a-zA-Z0-9._]{1,249}";

    /**
     * The parse methods return these -1 sentinels when a criterion is left out; ANY_OFFSET is also
     * the value given to tailOffsets when it is absent.
     */
    public static final int ANY_PARTITION = -1;
    public static final int ANY_OFFSET = -1;
    public static final long ANY_DATE = -1;

    public final String topic;
    public final int partition;
    public final long offset;
    public final String consumerGroupId;
    public final long maxCount;
    public final long tailOffsets;
    public final long dateStart;
    public final long dateEnd;

    public SearchFilter(WebDriverRequest request)
        throws IllegalArgumentException
    {

        // The topic and consumerGroupId values are cast to String, so a non-string value there
        // throws ClassCastException. The other parameters are read through toString, so numbers
        // and numeric strings both work.
        topic = parseTopic((String) request.postParams.get("topic"));
        partition = parsePartition(request.postParams.get("partition"));
        offset = parseOffset(request.postParams.get("offset"));
        consumerGroupId = parseConsumerGroupId((String) request.postParams.get("consumerGroupId"));
        maxCount = parseMaxCount(request.postParams.get("maxCount"));
        tailOffsets = parseTailOffsets(request.postParams.get("tailOffsets"));
        dateStart = parseDateStart(request.postParams.get("dateStart"));
        dateEnd = parseDateEnd(request.postParams.get("dateEnd"));
    }

    private static String parseTopic(String topicStr) {
        Assert.assertNotNull("topic is a mandatory filter criteria", topicStr);
        Assert.assertRegexp(
            "topic name must satisfy to the following regexp pattern: " + TOPIC_REGEXP_TEMPLATE + " but topic was " + topicStr,
            topicStr, TOPIC_REGEXP_TEMPLATE);
        return topicStr;
    }

    private static int parsePartition(Object partitionObj) {
        if (partitionObj == null) return ANY_PARTITION;
        // Text that is not a plain integer makes Integer.parseInt throw NumberFormatException,
        // which is an IllegalArgumentException.
        int partition = Integer.parseInt(partitionObj.toString());
        // The lower bound is ANY_PARTITION, so an explicit -1 passes and means the same as leaving
        // the parameter out.
        Assert.assertRange(
            "partition must be between 0 and " + MAX_ALLOWED_PARTITION_ID + " but was " + partition,
            partition, ANY_PARTITION, MAX_ALLOWED_PARTITION_ID);
        return partition;
    }

    private static long parseOffset(Object offsetObj) {
        if (offsetObj == null) return ANY_OFFSET;
        long offset = Long.parseLong(offsetObj.toString());
        Assert.assertPositive("offset must be positive or 0 but was " + offset, offset);
        return offset;
    }

    private static String parseConsumerGroupId(String consumerGroupIdStr){
        if (consumerGroupIdStr != null) {
            Assert.assertRegexp(
                "consumer group id name must satisfy to the following regexp pattern: " + TOPIC_REGEXP_TEMPLATE + " but was " + consumerGroupIdStr,
                consumerGroupIdStr, TOPIC_REGEXP_TEMPLATE);
            return consumerGroupIdStr;
        }else{
            return null;
        }
    }

    private static long parseMaxCount(Object maxCountObj){
        // Omitted maxCount falls back to 1000; -1 asks for the maximum.
        if (maxCountObj == null) return DEFAULT_MAX_COUNT;
        long maxCount = Long.parseLong(maxCountObj.toString());
        // The range starts at -1 so that a request for the maximum passes: 500 comes back
        // unchanged, while -1 is turned into 10000 below.
        Assert.assertRange(
            "maxCount must be -1 or between 0 and " + MAX_ALLOWED_MAX_COUNT + " but was " + maxCount,
            maxCount, -1, MAX_ALLOWED_MAX_COUNT);
        return maxCount == -1 ? MAX_ALLOWED_MAX_COUNT : maxCount;
    }

    private static long parseTailOffsets(Object tailOffsetsObj){
        if (tailOffsetsObj == null) return ANY_OFFSET;
        long tailOffsets = Long.parseLong(tailOffsetsObj.toString());
        // Zero is rejected here, unlike for offset; an omitted value yields ANY_OFFSET (-1).
        Assert.assertTrue("offsetFromEnd must be positive but was " + tailOffsets,
            tailOffsets > 0);
        return tailOffsets;
    }

    private static long parseDateStart(Object dateStartObj){
        if (dateStartObj == null) return ANY_DATE;
        long dateStart = Long.parseLong(dateStartObj.toString());
        Assert.assertTrue("date start must be after UNIX Epoch but was " + dateStart,
            dateStart >= 0);
        return dateStart;
    }

    private static long parseDateEnd(Object dateEndObj){
        // With no dateEnd the window runs to 2 seconds past now; for example, now at 1,000,000 ms
        // gives 1,002,000.
        if (dateEndObj == null)
            return Instant.now().toEpochMilli() + DEFAULT_FUTURE;
        long dateEnd = Long.parseLong(dateEndObj.toString());

        Assert.assertTrue("date end must be after UNIX Epoch but was " + dateEnd,
            dateEnd >= 0);

        // This caps dateEnd at 60 seconds after the current time: with now at 1,000,000 ms,
        // 1,060,000 passes and 1,060,001 fails. The clock is read separately for the message and
        // for the check.
        Assert.assertTrue("date end must not outlook more than " + MAX_ALLOWED_FUTURE / 1000
            + " seconds in the future but was " + (dateEnd - Instant.now().toEpochMilli()),
            dateEnd <= Instant.now().toEpochMilli() + MAX_ALLOWED_FUTURE);
        return dateEnd;
    }
}
