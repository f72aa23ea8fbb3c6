package app.popup.document;

import java.util.HashMap;

/**
 * Named node styles of a dictionary.
 */
public class StyleSheet {
    private final HashMap<String, NodeStyle> styles = new HashMap<>();

    /** Null for an unknown or null name. */
    public NodeStyle getStyle(String name) {
        return name == null ? null : styles.get(name);
    }

    public void addStyle(String name, NodeStyle style) {
        styles.put(name, style);
    }
}
