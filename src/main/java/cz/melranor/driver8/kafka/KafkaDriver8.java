/*
 * Entry point for running the Kafka driver: main starts Driver8 with this class as its only
 * initialiser. initialise then registers the five Kafka handler classes on the shared RestRouter.
 */
package cz.melranor.driver8.kafka;

import cz.melranor.driver8.base.Driver8;
import cz.melranor.driver8.base.Driver8Initialiser;
import cz.melranor.driver8.base.rest.RestRouter;
import cz.melranor.driver8.kafka.handlers.Kafka_create;
import cz.melranor.driver8.kafka.handlers.Kafka_delete;
import cz.melranor.driver8.kafka.handlers.Kafka_list;
import cz.melranor.driver8.kafka.handlers.Kafka_read;
import cz.melranor.driver8.kafka.handlers.Kafka_write;

import org.tinylog.Logger;

public class KafkaDriver8 implements Driver8Initialiser {

	public static void main(String[] args) {
		new Driver8().startup(new Driver8Initialiser[]{ new KafkaDriver8() });
	}

	@Override
	public void initialise() {
		Logger.info("Registering " + getClass().getSimpleName() + " routes");
		// Each call returns the router, which lets the registrations chain; handlers are passed as
		// classes rather than instances.
		RestRouter.getInstance()
			.registerHandler(Kafka_read.class)
			.registerHandler(Kafka_write.class)
			.registerHandler(Kafka_create.class)
			.registerHandler(Kafka_list.class)
			.registerHandler(Kafka_delete.class);
	}
}
