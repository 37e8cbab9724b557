package cz.melranor.driver8.base.webdriver.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.tinylog.Logger;

/**
 * A WebDriver session: its id, the capabilities it was created with, and the adapters its routes
 * opened, which are closed when the session ends. Sessions are kept here by id.
 */
public class Session {

    /**
     * Path prefix of every route of a session; the group sessionId names the session.
     */
    public static final String regexpPrefix = "/session/(?<sessionId>[^/]+)";

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public final String id;
    public final Map<String, Object> capabilities;
    private final Map<Class<?>, AutoCloseable> adapters = new ConcurrentHashMap<>();

    private Session(Map<String, Object> capabilities) {
        this.id = UUID.randomUUID().toString();
        this.capabilities = capabilities;
    }

    public static Session create(Map<String, Object> capabilities) {
        Session session = new Session(capabilities);
        sessions.put(session.id, session);
        return session;
    }

    /**
     * Null when no session has this id.
     */
    public static Session get(String id) {
        return sessions.get(id);
    }

    /**
     * Ends the session and closes its adapters; false when no session has this id.
     */
    public static boolean delete(String id) {
        Session session = sessions.remove(id);
        if (session == null) {
            return false;
        }
        session.adapters.values().forEach(adapter -> {
            try {
                adapter.close();
            } catch (Exception e) {
                Logger.warn("Closing {} of session {} failed: {}", adapter, id, e.getMessage());
            }
        });
        return true;
    }

    public Object getCapability(String name) {
        return capabilities.get(name);
    }

    /**
     * The session's adapter of this type, made by the factory on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends AutoCloseable> T getAdapter(Class<T> type, Supplier<T> factory) {
        return (T) adapters.computeIfAbsent(type, key -> factory.get());
    }
}
