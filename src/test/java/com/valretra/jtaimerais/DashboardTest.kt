/*
 * Runs Robolectric tests of the dashboard, the about screen, the activities list and the filtering
 * screen against a replacement server that Support creates for each test. Each test seeds members
 * and server-side events with UserFunctions calls. Where the screen needs a session, it logs the
 * member in. It then builds the activity from a member intent. Finally it either waits with
 * Support.waitUntil for values that load asynchronously, or inspects the intent of the next
 * started screen, which Support.nextScreen returns. Seeding comes before the activity is built, so
 * the data the screen loads already exists.
 */
package com.valretra.jtaimerais

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun nonGoldDashboardShowsTheServerCountersAndHidesTheBannerAfterTheFailedLoad() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val bob = Support.member(server, "bob", "2")
        // Bob sends alice a message and then views her profile. These two server events are what
        // the test later expects the inbox and notif counters to show as 1 each.
        UserFunctions().sendmessage("fr", bob, alice, server.uid(bob), "Bonjour", "1", "1")
        UserFunctions().getInfoProfile("fr", server.uid(bob), bob, alice, "alice", "2")
        // The login must be recorded before the dashboard is built, because the dashboard is
        // started with alice's session.
        Support.logIn(server, "alice", alice)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java,
            Support.memberIntent(DashboardActivity::class.java, server, "alice", alice)).setup().get()
        val inbox = dashboard.findViewById<TextView>(R.id.inbox)
        // The counters are filled asynchronously, so the test polls the inbox counter. The notif
        // counter is read once that poll succeeds, so it is assumed to be loaded by then.
        Support.waitUntil { inbox.text.toString() == "1" }
        assertEquals("1", dashboard.findViewById<TextView>(R.id.notif).text.toString())
        // Alice is never made gold in this test. The test name says the banner is hidden after its
        // load fails, and GONE is the visibility expected.
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.adsrel).visibility)
    }

    @Test
    fun drawerAboutOpensTheAboutScreenWithItsTexts() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        Support.logIn(server, "alice", alice)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java,
            Support.memberIntent(DashboardActivity::class.java, server, "alice", alice)).setup().get()
        // performIdentifierAction runs the about item's handler as a tap would, without opening
        // the drawer.
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_about, 0)
        val next = Support.nextScreen()
        // The intent is checked for its target class first. The same intent is then used to build
        // the about screen, so whatever extras the dashboard put in it reach that screen.
        assertEquals(about::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(about::class.java, next).setup().get()
        assertEquals(screen.getString(R.string.abouttitle), screen.findViewById<TextView>(R.id.thetitle).text.toString())
        val text = screen.findViewById<TextView>(R.id.textView1).text.toString()
        // The text itself is passed as the assertion message, so a failure prints what the screen
        // actually shows.
        assertTrue(text, text.contains("est une société européenne") && text.contains("datingsite.example"))
    }

    @Test
    fun aboutStartedWithoutALanguageKeepsTheCurrentOne() {
        val app = RuntimeEnvironment.getApplication()
        // This is a bare intent with no language extra. The title must still match the string
        // resolved in the current configuration.
        val screen = Robolectric.buildActivity(about::class.java, Intent(app, about::class.java)).setup().get()
        assertEquals(screen.getString(R.string.abouttitle), screen.findViewById<TextView>(R.id.thetitle).text.toString())
    }

    @Test
    fun activitiesListTheMembersOwnActions() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val bob = Support.member(server, "bob", "2")
        // Alice views bob's profile. Because the activities screen lists alice's own actions, this
        // single visit should produce exactly one row.
        UserFunctions().getInfoProfile("fr", server.uid(alice), alice, bob, "bob", "3")
        val activities = Robolectric.buildActivity(Activities::class.java,
            Support.memberIntent(Activities::class.java, server, "alice", alice)).setup().get()
        val list = activities.listView
        // Rows appear only after the asynchronous load, so the test polls the child count before
        // reading the first row.
        Support.waitUntil { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("bob", row.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("Vous avez visité son profil", row.findViewById<TextView>(R.id.content).text.toString())
    }

    @Test
    fun filteringBySexOpensTheFilteredSearchList() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        // Bob is created with "2" and carol with "1". After the filter, the sexf extra is expected
        // to be "2" and only bob is expected in the rows, so carol is left out.
        Support.member(server, "bob", "2")
        Support.member(server, "carol", "1")
        val filtering = Robolectric.buildActivity(Filtering::class.java,
            Support.memberIntent(Filtering::class.java, server, "alice", alice)).setup().get()
        filtering.findViewById<RadioButton>(R.id.radio1).performClick()
        filtering.findViewById<Button>(R.id.filternow).performClick()
        val next = Support.nextScreen()
        assertEquals(Searchlist::class.java.name, next.component!!.className)
        // filtered is expected to be "1", telling Searchlist that the rows it receives are already
        // filtered.
        assertEquals("1", next.getStringExtra("filtered"))
        assertEquals("2", next.getStringExtra("sexf"))
        @Suppress("UNCHECKED_CAST")
        val rows = next.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>
        assertEquals(listOf("bob"), rows.map { it["ulotr"] })
    }

    @Test
    fun aCountryWithoutProvincesOffersItsCitiesInTheCityPicker() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val filtering = Robolectric.buildActivity(Filtering::class.java,
            Support.memberIntent(Filtering::class.java, server, "alice", alice)).setup().get()
        filtering.findViewById<Button>(R.id.livingin).performClick()
        // Item 7 is chosen as a country without provinces. The choice starts a load shown by a
        // progress dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7)
        // The test waits until the latest dialog is no longer a showing ProgressDialog, that is,
        // until the load started by the country choice has finished.
        Support.waitUntil { ShadowDialog.getLatestDialog().let { it !is ProgressDialog || !it.isShowing } }
        filtering.findViewById<Button>(R.id.livinginc).performClick()
        val cities = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        // The city picker's adapter holds the country's cities in order, Dakar then Thiès.
        assertEquals(listOf("Dakar", "Thiès"), (0 until cities.count).map { cities.getItem(it).toString() })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Dakar", filtering.findViewById<Button>(R.id.livinginc).text.toString())
        // The test waits for any progress dialog raised after the city choice to close, so the
        // test does not end while that load is still running.
        Support.waitUntil { ShadowDialog.getLatestDialog().let { it !is ProgressDialog || !it.isShowing } }
    }
}
