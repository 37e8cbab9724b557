/*
 * Starts a Driver8 service with this class as its only initialiser; its initialise hook logs and
 * registers the Mongo_execute handler class with the shared RestRouter.
 */
package cz.melranor.driver8.mongo;

import cz.melranor.driver8.base.Driver8;
import cz.melranor.driver8.base.Driver8Initialiser;
import cz.melranor.driver8.base.rest.RestRouter;
import cz.melranor.driver8.mongo.handlers.Mongo_execute;

import org.tinylog.Logger;

public class MongoDriver8 implements Driver8Initialiser {
  public static void main(String[] args) {
    // Only this initialiser is passed, so adding other drivers means extending this array.
    new Driver8().startup(new Driver8Initialiser[]{ new MongoDriver8() });
  }

  @Override
  public void initialise() {
    Logger.info("Registering " + this.getClass().getSimpleName() + " routes");
    RestRouter.getInstance().registerHandler(Mongo_execute.class);
  }
}
