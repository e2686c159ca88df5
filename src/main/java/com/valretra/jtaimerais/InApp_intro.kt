package com.valretra.jtaimerais

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * Presents the gold membership and leads to the purchase screen.
 */
class InApp_intro : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inapp_intro)
    }

    /**
     * Inapp finishes itself after a successful purchase, which brings this screen back.
     */
    fun openinapp(v: View?) {
        startActivity(Intent(applicationContext, Inapp::class.java))
    }
}
