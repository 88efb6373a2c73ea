// Stand-in for the in-app billing helper of the TrivialDrive sample (IabHelper; Google Play billing is not
// served). There is no store: set-up reports billing unavailable and every purchase flow ends unpaid.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    /** Result codes as the billing service reports them. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** OnIabPurchaseFinishedListener: told how a purchase flow ended. */
    public interface OnIabPurchaseFinishedListener {
        default void onIabPurchaseFinished(int response, String sku) {
        }
    }

    /** OnIabSetupFinishedListener: told how the billing set-up ended. */
    public interface OnIabSetupFinishedListener {
        default void onIabSetupFinished(int response) {
        }
    }

    private boolean setupDone;

    public IabHelper(Context context) {
    }

    /** With no store to reach, set-up ends at once with billing unavailable. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    /** Ends at once, unpaid: there is no store to pay. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        listener.onIabPurchaseFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, sku);
    }

    public void dispose() {
        setupDone = false;
    }
}
