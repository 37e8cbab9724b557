package cz.melranor.driver8.jamulator.engine;

import cz.melranor.driver8.base.http.HttpResponseHelper;
import cz.melranor.driver8.jamulator.api.HttpRequest;
import cz.melranor.driver8.jamulator.api.JamContext;
import cz.melranor.driver8.jamulator.http.JamServer;
import cz.melranor.driver8.jamulator.httpLog.HttpLogManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.tinylog.Logger;

/**
 * The rule engine behind the mock HTTP server: keeps the rules, runs their scripts on one Nashorn
 * engine and answers each request with the first active rule that matches it.
 */
public class Jamulator {

    public static final String PORT_PROPERTY = "jamulator.port";
    public static final int DEFAULT_PORT = 8888;

    private static final Jamulator instance = new Jamulator();

    private final List<JamulatorRule> rules = new ArrayList<>();
    private final List<JamulatorRule> disabledRules = new ArrayList<>();
    private final HttpLogManager httpLogManager = new HttpLogManager();
    private ScriptEngine engine;
    /**
     * One script object shared by every rule and request, so rules can keep state across requests.
     */
    private ScriptObjectMirror flowPersisted;

    public static Jamulator getInstance() {
        return instance;
    }

    /**
     * Makes the script engine and starts the mock server on the port of the system property
     * jamulator.port (default 8888); later calls change nothing.
     */
    public synchronized void initialise() {
        if (engine != null) {
            return;
        }
        engine = new NashornScriptEngineFactory().getScriptEngine();
        try {
            flowPersisted = (ScriptObjectMirror) engine.eval("({})");
        } catch (ScriptException e) {
            throw new IllegalStateException(e);
        }
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        new JamServer(port).startOnBackground();
        Logger.info("Jamulator starting on port {}", port);
    }

    /**
     * Compiles the rule's functions and runs its init function, whose result becomes the rule's
     * globals. A replaced rule keeps its place among the active rules.
     */
    public synchronized void addRule(JamulatorRule rule, boolean replaceIfExists) throws ScriptException, JamulatorEditException {
        JamulatorRule old = find(rule.getName());
        if (old != null && !replaceIfExists) {
            throw new JamulatorEditException("Rule " + rule.getName() + " already exists");
        }
        rule.when = compile(rule.getWhenFunction());
        rule.action = compile(rule.getDoFunction());
        ScriptObjectMirror init = compile(rule.getInitFunction());
        Object globals = init == null ? null : init.call(null);
        rule.globals = globals instanceof ScriptObjectMirror ? (ScriptObjectMirror) globals : null;
        int index = rules.indexOf(old);
        disabledRules.remove(old);
        if (index >= 0) {
            rules.set(index, rule);
        } else {
            rules.add(rule);
        }
    }

    public synchronized void deleteRule(String name, boolean ignoreMissing) throws JamulatorEditException {
        JamulatorRule rule = findOrFail(name, ignoreMissing);
        rules.remove(rule);
        disabledRules.remove(rule);
    }

    /**
     * Moves a disabled rule to the end of the active ones; an active rule stays as it is.
     */
    public synchronized void enableRule(String name, boolean ignoreMissing) throws JamulatorEditException {
        JamulatorRule rule = findOrFail(name, ignoreMissing);
        if (disabledRules.remove(rule)) {
            rules.add(rule);
        }
    }

    public synchronized void disableRule(String name, boolean ignoreMissing) throws JamulatorEditException {
        JamulatorRule rule = findOrFail(name, ignoreMissing);
        if (rules.remove(rule)) {
            disabledRules.add(rule);
        }
    }

    /**
     * The active rules in the order they are tried.
     */
    public synchronized List<JamulatorRule> getRules() {
        return new ArrayList<>(rules);
    }

    public synchronized List<JamulatorRule> getDisabledRules() {
        return new ArrayList<>(disabledRules);
    }

    public HttpLogManager getHttpLogManager() {
        return httpLogManager;
    }

    /**
     * Answers a request with the first active, unexpired rule whose whenFunction returns true, or
     * 404 when none does. Null means the rule's script replies later through the context.
     */
    public synchronized FullHttpResponse processRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
        long startTime = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(fullHttpRequest);
        for (JamulatorRule rule : rules) {
            if (!rule.isActiveAt(startTime)) {
                continue;
            }
            JamContext context = new JamContext(request);
            context.setResources(rule.getResources());
            context.setRuleGlobals(rule.globals);
            context.flowPersisted = flowPersisted;
            context.setInitialChannelHandlerContext(ctx);
            context.setRule(rule);
            try {
                if (!Boolean.TRUE.equals(rule.when.call(null, context))) {
                    continue;
                }
                Logger.debug("[{}] Rule {} matched", ctx.channel().id(), rule.getName());
                rule.executions++;
                FullHttpResponse response = (FullHttpResponse) rule.action.call(null, context);
                context.setLogRecord(httpLogManager.addMatchedLogRecord(request, response, startTime, rule));
                return response;
            } catch (RuntimeException e) {
                httpLogManager.addMatchedFailedLogRecord(request, startTime, e, rule);
                throw e;
            }
        }
        httpLogManager.addUnmatchedLogRecord(request, startTime);
        return HttpResponseHelper.newResponse(404);
    }

    private ScriptObjectMirror compile(String function) throws ScriptException {
        return function == null ? null : (ScriptObjectMirror) engine.eval("(" + function + ")");
    }

    private JamulatorRule find(String name) {
        return Stream.concat(rules.stream(), disabledRules.stream())
                .filter(rule -> Objects.equals(rule.getName(), name)).findFirst().orElse(null);
    }

    private JamulatorRule findOrFail(String name, boolean ignoreMissing) throws JamulatorEditException {
        JamulatorRule rule = find(name);
        if (rule == null && !ignoreMissing) {
            throw new JamulatorEditException("Rule " + name + " does not exist");
        }
        return rule;
    }

}
