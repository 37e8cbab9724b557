package cz.melranor.driver8.jamulator.responses;

/**
 * Outcome of a rule edit; message tells why it failed and is null on success.
 */
public class JamulatorEditResponse {
    public final boolean success;
    public final String message;

    public JamulatorEditResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

}
