package cz.melranor.driver8.base;

import java.util.List;

/**
 * Checks of request arguments; a failed check throws IllegalArgumentException with the message,
 * which the caller receives as an invalid argument error.
 */
public abstract class Assert {

    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }

    public static void assertContains(String message, Object value, List<?> allowed) {
        assertTrue(message, allowed.contains(value));
    }

    public static void assertRegexp(String message, String text, String regexp) {
        assertTrue(message, text != null && text.matches(regexp));
    }

    public static void assertRange(String message, long value, long min, long max) {
        assertTrue(message, value >= min && value <= max);
    }

    /**
     * Zero passes.
     */
    public static void assertPositive(String message, long value) {
        assertTrue(message, value >= 0);
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
