/*
 * Wraps one public boolean whose starting value the constructor sets.
 */
package app.popup;

/**
 * Mutable boolean holder.
 */
public class Flag {
    public boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
