/*
 * Gives request handlers a static way to add, delete, enable or disable Jamulator rules. Each
 * method calls the engine singleton and turns the outcome into a JamulatorEditResponse. On success
 * the response carries no message; on failure it carries the message of the
 * JamulatorEditException, which is never rethrown.
 */
package cz.melranor.driver8.jamulator.adapters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.melranor.driver8.jamulator.engine.Jamulator;
import cz.melranor.driver8.jamulator.engine.JamulatorEditException;
import cz.melranor.driver8.jamulator.engine.JamulatorRule;
import cz.melranor.driver8.jamulator.responses.JamulatorEditResponse;

import javax.script.ScriptException;

public abstract class JamulatorAdapter {
    /**
     * This mapper is shared by all calls. JavaTimeModule lets java.time values convert, and
     * unknown properties are dropped instead of failing the conversion.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static JamulatorEditResponse addRule(Object rule, boolean replaceIfExists) throws ScriptException {
        // convertValue maps a loosely typed value, such as a Map of properties, onto a
        // JamulatorRule. A conversion error is not caught here and reaches the caller, as does a
        // ScriptException from the engine.
        JamulatorRule jamulatorRule = MAPPER.convertValue(rule, JamulatorRule.class);
        try {
            Jamulator.getInstance().addRule(jamulatorRule, replaceIfExists);
            return new JamulatorEditResponse(true, null);
        } catch (JamulatorEditException e) {
            return new JamulatorEditResponse(false, e.getMessage());
        }
    }

    /**
     * ignoreMissing is passed straight to the engine, which decides how a missing rule is treated.
     */
    public static JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing) {
        try {
            Jamulator.getInstance().deleteRule(ruleName, ignoreMissing);
            return new JamulatorEditResponse(true, null);
        } catch (JamulatorEditException e) {
            return new JamulatorEditResponse(false, e.getMessage());
        }
    }

    public static JamulatorEditResponse changeRuleState(String ruleName, String ruleAction, boolean ignoreMissing) {
        try {
            // A null action throws NullPointerException from the String switch, and it is not
            // caught. Any unknown action changes nothing and returns a failure.
            switch (ruleAction) {
                case "enable":
                    Jamulator.getInstance().enableRule(ruleName, ignoreMissing);
                    break;
                case "disable":
                    Jamulator.getInstance().disableRule(ruleName, ignoreMissing);
                    break;
                default:
                    return new JamulatorEditResponse(false, "Unsupported rule action " + ruleAction);
            }
            return new JamulatorEditResponse(true, null);
        } catch (JamulatorEditException e) {
            return new JamulatorEditResponse(false, e.getMessage());
        }
    }

}
