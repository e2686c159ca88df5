/*
 * Stand-in for the store's billing service (Google Play Billing), which cannot be reached here.
 * It answers every purchase as not paid; only a test's own call to setPaid makes it answer paid.
 * It never makes a member gold: gold status is what the server's isGold answers.
 */
package com.android.billingclient;

public class BillingStandIn {
    private static boolean paid = false;

    /** For tests only: the answer the next purchases get. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Asks the store to buy the gold membership; true when paid. */
    public static boolean purchase() {
        return paid;
    }
}
