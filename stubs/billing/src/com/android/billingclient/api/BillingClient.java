// Stand-in for Play Billing (not served by a public registry). It connects at once and answers that
// nothing was bought: the owned purchases are empty unless a test adds one with addPurchase.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** For tests only: records a purchase that the store then reports as owned. */
    public static synchronized void addPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(0));
            }
        });
    }

    /**
     * Unlike Play Billing, the params are ignored and the answer is OK (0) with a copy of what
     * addPurchase stored.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<Purchase>(ownedPurchases);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(0), purchases);
            }
        });
    }

    public static class Builder {
        /**
         * The listener is dropped, so onPurchasesUpdated is never called.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
