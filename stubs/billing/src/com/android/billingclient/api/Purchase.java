// Stand-in for Play Billing (not served by a public registry): a bought product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String product;

    public Purchase(String product) {
        this.product = product;
    }

    /**
     * Always PURCHASED here; the library can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
