/*
 * Stand-in for the store's billing service (Google Play Billing), which cannot be reached here.
 * It answers every purchase as not paid.
 * It never makes a member gold: gold status is what the server's isGold answers.
 */
package com.android.billingclient;

public class BillingStandIn {
    /** Asks the store to buy the gold membership; true when paid. */
    public static boolean purchase() {
        return false;
    }
}
