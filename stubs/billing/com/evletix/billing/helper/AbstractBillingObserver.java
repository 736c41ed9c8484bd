/*
 * Stand-in for the store's in-app billing library: the observer the app registers.
 */
package com.evletix.billing.helper;

import android.app.Activity;

import com.evletix.billing.BillingRequest;
import com.evletix.billing.model.Transaction;

public abstract class AbstractBillingObserver {

    public AbstractBillingObserver(Activity activity) {
    }

    /** No store is reached here, so there is never anything restored. */
    public boolean isTransactionsRestored() {
        return false;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
