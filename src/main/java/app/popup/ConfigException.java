package app.popup;

/** Unchecked exception carrying a message. */
public class ConfigException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public ConfigException(String message) {
        super(message);
    }
}
