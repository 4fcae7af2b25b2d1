package com.pelrovik.replaybutton.billing;

/** Stand-in for a billing call's result (see IabHelper). */
public class IabResult {

    private final boolean success;

    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
