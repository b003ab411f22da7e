// Stand-in for a MongoDB server, for tests: launches the in-memory mongo-java-server.
package stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, for tests: serves the in-memory mongo-java-server on
 * 127.0.0.1 (port from the first argument, default 27017) until the process is stopped.
 */
public class MongoStub {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
	}
}
