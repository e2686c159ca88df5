package com.valretra.jtaimerais

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches SplashScreen with the replacement server running and prints where it went. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Called only to start the replacement server. The returned handle is not needed here.
        Support.server()
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        val next = Support.nextScreen()
        // The class name comes from the intent, so the cast to an Activity class cannot be
        // checked.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<android.app.Activity>
        Robolectric.buildActivity(screen, next).setup()
        println("Screen reached: " + screen.simpleName)
    }
}
