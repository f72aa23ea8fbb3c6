package com.fenlerel.billing;

/**
 * Stand-in for an owned store item: only its product id.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
