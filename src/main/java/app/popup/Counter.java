package app.popup;

/**
 * Mutable long holder with a shared default instance.
 */
public class Counter {
    /**
     * Non-final and public, so any caller can replace the shared default.
     */
    public static Counter shared = new Counter();

    public long value;

    public Counter() {
    }

    public Counter(long value) {
        this.value = value;
    }
}
