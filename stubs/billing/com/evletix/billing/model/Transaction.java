/*
 * Stand-in for the store's in-app billing library: a purchase transaction.
 */
package com.evletix.billing.model;

public class Transaction {
    public String productId;
    public PurchaseState purchaseState;

    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }
}
