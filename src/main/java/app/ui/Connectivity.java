package app.ui;

/**
 * Subscription options named by the remote config's subscription_option number.
 */
public enum Connectivity {
    five(5);

    private final int value;

    Connectivity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
