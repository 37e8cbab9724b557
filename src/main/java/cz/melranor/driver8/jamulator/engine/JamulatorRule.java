package cz.melranor.driver8.jamulator.engine;

import java.util.HashMap;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A mock rule as a client sends it: JavaScript function sources, named text resources, how many
 * times it may run (null: no limit) and until when (epoch ms, null: no end). The compiled
 * functions, the globals its init function returned and its run count are kept beside them.
 */
public class JamulatorRule {
    private String name;
    private String whenFunction;
    private String doFunction;
    private String initFunction;
    private HashMap<String, String> resources;
    private Integer executionCount;
    private Long validUntil;

    ScriptObjectMirror when;
    ScriptObjectMirror action;
    ScriptObjectMirror globals;
    int executions;

    public String getName() {
        return name;
    }

    public String getWhenFunction() {
        return whenFunction;
    }

    public String getDoFunction() {
        return doFunction;
    }

    public String getInitFunction() {
        return initFunction;
    }

    public HashMap<String, String> getResources() {
        return resources;
    }

    public Integer getExecutionCount() {
        return executionCount;
    }

    public Long getValidUntil() {
        return validUntil;
    }

    /**
     * Runs left of executionCount; null when the rule has no limit.
     */
    public Integer remainingCount() {
        return executionCount == null ? null : executionCount - executions;
    }

    /**
     * Whether the rule may still run at this time (epoch ms).
     */
    boolean isActiveAt(long now) {
        return (executionCount == null || executions < executionCount) && (validUntil == null || now <= validUntil);
    }

}
