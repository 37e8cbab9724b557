package cz.melranor.driver8.util;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Map;

/**
 * Formats headers and payloads for the log: each on its own indented lines, a payload cut after
 * MAX_LENGTH characters.
 */
public abstract class ConsoleUtils {

    static final int MAX_LENGTH = 4000;

    public static String forConsole(HttpHeaders headers) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> header : headers) {
            result.append("\n    ").append(header.getKey()).append(": ").append(header.getValue());
        }
        return result.toString();
    }

    public static String forConsole(String text) {
        if (text == null) {
            return "\n    null";
        }
        if (text.length() > MAX_LENGTH) {
            text = text.substring(0, MAX_LENGTH) + "... (" + text.length() + " characters)";
        }
        return "\n    " + text.replace("\n", "\n    ");
    }
}
