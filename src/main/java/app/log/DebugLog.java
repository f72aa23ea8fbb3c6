/*
 * Holds process-wide static debug switches for assertions and console logging.
 */
package app.log;

final public class DebugLog
{
    /**
     * Public and mutable, so code may set it directly; only setEnabled also calls notifyChanged.
     */
    public static boolean enabled = true;
    private static boolean printEnabled = true;
    
    public static void notifyChanged()
    {
    }
    
    public static final void setEnabled(boolean enable)
    {
        enabled = enable;
        notifyChanged();
    }
    
    /**
     * Does nothing while enabled is false; otherwise a false condition calls reportFailure and
     * then throws AssertionError.
     */
    public static final void check(boolean condition)
    {
        if (!enabled)
            return;
        
        if (!condition) {
            reportFailure("Assertion failed!");
            throw new AssertionError();
        }
    }
    
    public static void reportFailure(String info)
    {
    }
    
    public static void logDebug(String tag, String msg)
    {
        // Tag and message are joined with no separator.
        if (enabled && printEnabled)
            System.out.println(tag + msg);
    }
}
