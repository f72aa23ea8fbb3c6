/*
 * Holds one mutable static short setting, starting at 2, shared across the process.
 */
package app.config;

public class Settings2 {

    public static short value = 2;
}
