/*
 * Stand-in for the store's in-app billing library: the response codes the app reads.
 */
package com.evletix.billing;

public class BillingRequest {

    public enum ResponseCode {
        RESULT_OK, RESULT_BILLING_UNAVAILABLE
    }
}
