package cz.melranor.driver8.jamulator.engine;

/**
 * A rule edit that cannot be done, such as adding a name already held or changing a missing one.
 */
public class JamulatorEditException extends Exception {

    public JamulatorEditException(String message) {
        super(message);
    }

}
