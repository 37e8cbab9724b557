/*
 * Renders a throwable's full stack trace, causes included, as the text printStackTrace writes.
 */
package cz.melranor.driver8.base;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Utils {

    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
