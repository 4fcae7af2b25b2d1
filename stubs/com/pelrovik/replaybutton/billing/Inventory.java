package com.pelrovik.replaybutton.billing;

/** Stand-in for the owned items a billing query returns (see IabHelper). */
public class Inventory {

    private final String ownedSku;

    Inventory(String ownedSku) {
        this.ownedSku = ownedSku;
    }

    public Purchase getPurchase(String sku) {
        return sku.equals(ownedSku) ? new Purchase(sku) : null;
    }
}
