/*
 * Stand-in for a MongoDB server: mongo-java-server (de.bwaldvogel) with its in-memory backend,
 * listening on 127.0.0.1. Data lives only as long as the process. The port is the system property
 * mongo.port (default 27017). Run from the project root:
 *   java -Dmongo.port=27017 -cp "$(bash stubs/classpath.sh)" stubs/MongoStandIn.java
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) {
        int port = Integer.getInteger("mongo.port", 27017);
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
