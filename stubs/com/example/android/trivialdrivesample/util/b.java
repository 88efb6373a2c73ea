// Stand-in for the in-app billing helper of the TrivialDrive sample (IabHelper, here under the
// obfuscated name b that its callers use; Google Play billing is not served). There is no store:
// every item is unpaid, and a purchase flow ends unpaid, unless a test itself marks an item as owned.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class b {
    /** Result codes as the billing service reports them. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Items owned; only a test's own call to {@link #setOwnedForTest} adds to it. */
    private static final Set<String> owned = new HashSet<>();

    /** OnIabPurchaseFinishedListener: told how a purchase flow ended. */
    public interface c_2 {
        default void onIabPurchaseFinished(int response, String sku) {
        }
    }

    /** OnIabSetupFinishedListener: told how the billing set-up ended. */
    public interface d_2 {
        default void onIabSetupFinished(int response) {
        }
    }

    private boolean setupDone;

    public b(Context context) {
    }

    /** With no store to reach, set-up ends at once with billing unavailable. */
    public void startSetup(d_2 listener) {
        setupDone = true;
        listener.onIabSetupFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    /** Ends at once: OK only for an item a test has marked owned, else billing unavailable. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, c_2 listener) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        boolean paid;
        synchronized (owned) {
            paid = owned.contains(sku);
        }
        listener.onIabPurchaseFinished(paid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, sku);
    }

    /** For tests only: marks an item as paid (true) or unpaid (false). */
    public static void setOwnedForTest(String sku, boolean paid) {
        synchronized (owned) {
            if (paid) {
                owned.add(sku);
            } else {
                owned.remove(sku);
            }
        }
    }

    public void dispose() {
        setupDone = false;
    }
}
