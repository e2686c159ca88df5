package com.valretra.jtaimerais

import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import library.DatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchStoresTheStartingRowAndOpensLogin() {
        // Called even though the server is unused: it also signs the package and empties the
        // server.
        Support.server()
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        val next = Support.nextScreen()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val user = DatabaseHandler(RuntimeEnvironment.getApplication()).userDetails
        // The first launch writes the starting row: language "fr" and an empty index 4.
        assertEquals("fr", user[3])
        assertEquals("", user[4])
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById(R.id.email_sign_in_button))
    }

    @Test
    fun storedSessionAsksGoldAndOpensTheDashboard() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        // Gold is set before the splash screen asks the server, so mIsPremium comes out "1".
        server.setGold(id, true)
        Support.logIn(server, "alice", id)
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        val next = Support.nextScreen()
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertEquals("1", next.getStringExtra("mIsPremium"))
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        val header = dashboard.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("alice", header.findViewById<TextView>(R.id.navusername).text.toString())
    }
}
