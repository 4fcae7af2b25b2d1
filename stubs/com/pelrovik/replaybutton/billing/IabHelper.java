package com.pelrovik.replaybutton.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper; the store's billing service is not rebuilt here.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends
 * in a failure result. Only a test's own call to {@link #setOwnedSku(String)} records an owned item.
 */
public class IabHelper {

    private static String ownedSku;

    private boolean setupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    /** For tests only: the item the stand-in reports as owned, or null for none. */
    public static void setOwnedSku(String sku) {
        ownedSku = sku;
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(true));
    }

    public void checkSetupDone() throws IabException {
        if (!setupDone) throw new IabException("billing setup is not done");
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabException {
        checkSetupDone();
        listener.onQueryInventoryFinished(new IabResult(true), new Inventory(ownedSku));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (sku.equals(ownedSku)) {
            listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false), null);
        }
    }

    /**
     * Always false in this stub, unlike the real helper, which returns true for its purchase
     * flow's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }
}
