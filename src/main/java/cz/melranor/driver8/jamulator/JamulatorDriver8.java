/*
 * Starts the Jamulator variant of the driver. main gives a Driver8 instance this initialiser, and
 * initialise then registers the five Jamulator REST handlers with the router before it initialises
 * the Jamulator engine singleton.
 */
package cz.melranor.driver8.jamulator;

import cz.melranor.driver8.base.Driver8;
import cz.melranor.driver8.base.Driver8Initialiser;
import cz.melranor.driver8.base.rest.RestRouter;
import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.handlers.Jamulator_addRule;
import cz.melranor.driver8.jamulator.handlers.Jamulator_deleteRule;
import cz.melranor.driver8.jamulator.handlers.Jamulator_getLogs;
import cz.melranor.driver8.jamulator.handlers.Jamulator_getRules;
import cz.melranor.driver8.jamulator.handlers.Jamulator_ruleState;

import org.tinylog.Logger;

public class JamulatorDriver8 implements Driver8Initialiser {

    public static void main(String[] args) {
        // A new instance is the only initialiser passed to startup.
        new Driver8().startup(new Driver8Initialiser[]{new JamulatorDriver8()});
    }

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");
        // registerHandler returns the router, which lets the five registrations chain; each call
        // takes a handler class, not an instance.
        RestRouter.getInstance()
                .registerHandler(Jamulator_addRule.class)
                .registerHandler(Jamulator_deleteRule.class)
                .registerHandler(Jamulator_getRules.class)
                .registerHandler(Jamulator_getLogs.class)
                .registerHandler(Jamulator_ruleState.class)
        ;
        Jamulator.getInstance().initialise();
    }

}
