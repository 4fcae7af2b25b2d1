package com.pelrovik.replaybutton.billing;

/** Stand-in for one owned item (see IabHelper). */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
