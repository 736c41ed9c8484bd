/*
 * Stand-in for the store's in-app billing library, which is not part of this source. There is no
 * store here: billing is reported unsupported, a purchase request is answered that billing is
 * unavailable, and there is no transaction.
 */
package com.evletix.billing;

import android.content.Context;

import com.evletix.billing.helper.AbstractBillingObserver;
import com.evletix.billing.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class BillingController {
    private static final List<AbstractBillingObserver> sObservers = new ArrayList<AbstractBillingObserver>();
    private static final List<String> sRequests = new ArrayList<String>();

    public static void registerObserver(AbstractBillingObserver observer) {
        sObservers.add(observer);
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        sObservers.remove(observer);
    }

    public static boolean checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(sObservers)) {
            observer.onBillingChecked(false);
        }
        return false;
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm) {
        sRequests.add(itemId);
        for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(sObservers)) {
            observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
    }

    public static List<Transaction> getTransactions(Context context) {
        return new ArrayList<Transaction>();
    }

    public static void restoreTransactions(Context context) {
    }

    /** The product ids asked for so far. */
    public static List<String> getRequests() {
        return sRequests;
    }
}
