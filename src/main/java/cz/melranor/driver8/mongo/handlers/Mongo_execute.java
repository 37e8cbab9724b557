package cz.melranor.driver8.mongo.handlers;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import cz.melranor.driver8.base.Assert;
import cz.melranor.driver8.base.rest.RestHandler;
import cz.melranor.driver8.base.rest.RestRequestHandler;
import cz.melranor.driver8.base.rest.RestResponse;
import cz.melranor.driver8.base.rest.WebDriverRequest;
import cz.melranor.driver8.base.rest.WebDriverRequestHandler;
import cz.melranor.driver8.base.webdriver.managers.Session;
import cz.melranor.driver8.sql.responses.ResultSetResponse;
import cz.melranor.driver8.sql.responses.UpdateResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

/**
 * Runs the payload's query, a MongoDB database command as JSON text, on the session's database.
 * A reply holding a cursor (find, aggregate) answers its documents as a result set, any other
 * reply the count of its field n.
 */
public class Mongo_execute implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/mongo/execute";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);
        String query = (String) request.postParams.get("query");
        Assert.assertNotNull("query must be specified in the payload under the key 'query'", query);
        Session session = request.session;
        String databaseName = (String) session.getCapability(MongoCapabilities.MONGO_DATABASE);
        MongoDatabase database = session.getAdapter(MongoClient.class, () -> connect(session, databaseName))
                .getDatabase(databaseName);
        Document reply = database.runCommand(Document.parse(query));
        Document cursor = reply.get("cursor", Document.class);
        if (cursor == null) {
            Number n = reply.get("n", Number.class);
            RestHandler.sendBackWD(request.channel, new RestResponse(new UpdateResponse(n == null ? 0 : n.intValue())));
            return;
        }
        Set<String> columns = new LinkedHashSet<>();
        List<Map<String, Object>> documents = new ArrayList<>();
        List<Document> batch = cursor.getList("firstBatch", Document.class);
        // The collection of getMore is the namespace without its database.
        String collection = cursor.getString("ns").substring(databaseName.length() + 1);
        while (true) {
            for (Document document : batch) {
                // Extended JSON gives BSON types such as ObjectId and dates a JSON form.
                @SuppressWarnings("unchecked")
                Map<String, Object> row = RestHandler.MAPPER.readValue(document.toJson(), LinkedHashMap.class);
                columns.addAll(row.keySet());
                documents.add(row);
            }
            long id = cursor.get("id", Number.class).longValue();
            if (id == 0) {
                break;
            }
            // Each batch asks for as many documents as the one before: mongo-java-server refuses a
            // getMore without a batch size.
            cursor = database.runCommand(new Document("getMore", id).append("collection", collection)
                    .append("batchSize", Math.max(batch.size(), 1))).get("cursor", Document.class);
            batch = cursor.getList("nextBatch", Document.class);
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Map<String, Object> document : documents) {
            List<Object> row = new ArrayList<>();
            columns.forEach(name -> row.add(document.get(name)));
            rows.add(row);
        }
        RestHandler.sendBackWD(request.channel, new RestResponse(new ResultSetResponse(new ArrayList<>(columns), rows)));
    }

    /**
     * A client of the server the session's capabilities name, with their credentials when given
     * and their query timeout in seconds as the time limit of every operation.
     */
    private static MongoClient connect(Session session, String databaseName) {
        MongoClientSettings.Builder settings = MongoClientSettings.builder()
                .applyToClusterSettings(cluster -> cluster.hosts(List.of(new ServerAddress(
                        (String) session.getCapability(MongoCapabilities.MONGO_HOSTNAME),
                        Integer.parseInt(String.valueOf(session.getCapability(MongoCapabilities.MONGO_PORT)))))));
        Object username = session.getCapability(MongoCapabilities.MONGO_USERNAME);
        if (username != null) {
            String password = String.valueOf(session.getCapability(MongoCapabilities.MONGO_PASSWORD));
            settings.credential(MongoCredential.createCredential((String) username, databaseName, password.toCharArray()));
        }
        Object timeout = session.getCapability(MongoCapabilities.QUERY_TIMEOUT);
        if (timeout != null) {
            settings.timeout(Long.parseLong(String.valueOf(timeout)), TimeUnit.SECONDS);
        }
        return MongoClients.create(settings.build());
    }
}
