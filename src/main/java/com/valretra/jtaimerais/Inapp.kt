package com.valretra.jtaimerais

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

import com.android.billingclient.BillingStandIn

/**
 * Asks the store's billing to buy the gold membership and shows its answer. Gold status itself
 * stays what the server's isGold says.
 */
class Inapp : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inapp)
        // The purchase call returns before the layout shows. True closes the screen at once; false
        // leaves it open showing goldnotpaid.
        if (!BillingStandIn.purchase()) {
            findViewById<TextView>(R.id.goldanswer).text = getString(R.string.goldnotpaid)
        } else {
            finish()
        }
    }
}
