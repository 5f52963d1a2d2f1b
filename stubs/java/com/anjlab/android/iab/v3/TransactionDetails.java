// Stand-in for the in-app billing library's com.anjlab.android.iab.v3.TransactionDetails: the
// details handed over with a purchase.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String productId;

    TransactionDetails(String productId) {
        this.productId = productId;
    }
}
