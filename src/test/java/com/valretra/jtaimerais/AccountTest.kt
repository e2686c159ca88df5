/*
 * Exercises account flows in Robolectric against the replacement server: signing out and the login
 * screen's stored settings, registration and login, the codes for blocked, disabled and
 * forgotten-password cases, paged member search, and the values returned when the server is
 * stopped. Each test starts with Support.server() and seeds members with Support.member. It then
 * calls UserFunctions directly, or opens activities and reads the next started screen with
 * Support.nextScreen. Results are checked through the "er" code in JSON replies and through the
 * user row that DatabaseHandler stores on the device.
 */
package com.valretra.jtaimerais

import android.view.View
import android.widget.Switch
import com.google.android.material.navigation.NavigationView
import library.DatabaseHandler
import library.UserFunctions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Each time the stored user row is checked, a new DatabaseHandler is built on this context.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used for both description fields of the registration; it is longer than twenty characters.
     */
    private val bio = "Une description de plus de vingt lettres."

    /**
     * Of loginUser's eleven arguments, only the 8th (name) and the 9th (password) vary; the rest
     * are fixed.
     */
    private fun login(name: String, password: String) =
        UserFunctions().loginUser("1.0", "1", "id", "6", "YOUR_API_KEY", "d", "m", name, password, "0", "0")

    @Test
    fun signingOutKeepsNameAndLanguageAndTheLoginScreenStoresItsSettings() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        Support.logIn(server, "alice", id)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java,
            Support.memberIntent(DashboardActivity::class.java, server, "alice", id)).setup().get()
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_signout, 0)
        val next = Support.nextScreen()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // After sign-out, the stored row keeps the name at index 0, the language at index 3 and
        // "0" at index 6; the other fields are blank.
        assertArrayEquals(arrayOf("alice", "", "", "fr", "", "", "0"), DatabaseHandler(app).userDetails)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val finger = login.findViewById<Switch>(R.id.fingerswitch)
        assertEquals(View.VISIBLE, finger.visibility)
        // Tapping the visible finger switch stores "1" at index 5 of the row.
        finger.performClick()
        assertEquals("1", DatabaseHandler(app).userDetails[5])
        // Picking "en" finishes this screen, starts LoginActivity again and stores "en" at index
        // 3.
        login.findViewById<View>(R.id.langbox).findViewWithTag<View>("en").performClick()
        assertTrue(login.isFinishing)
        assertEquals(LoginActivity::class.java.name, Support.nextScreen().component!!.className)
        assertEquals("en", DatabaseHandler(app).userDetails[3])

        // Once the row is kept, the splash screen leads straight to LoginActivity.
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        assertEquals(LoginActivity::class.java.name, Support.nextScreen().component!!.className)
    }

    @Test
    fun aRegisteredMemberLogsInAndAWrongPasswordIs5() {
        val server = Support.server()
        val registered = UserFunctions().sendregister("id", "15-05-1990", "Bretagne", "Rennes", "0",
            "bob@mail.example", bio, bio, "fr", "fr", "0", "bobbie", "2", "secret1")
        // "1" in "er" marks a successful registration and a successful login.
        assertEquals("1", registered.getString("er"))
        val json = login("bobbie", "secret1")
        assertEquals("1", json.getString("er"))
        val user = json.getJSONObject("user")
        // As the first registered member, bobbie gets iduser "1" and isgold "0", and the uid is
        // whatever server.uid("1") gives.
        assertEquals(listOf("bobbie", server.uid("1"), "1", "0"),
            listOf("username", "uid", "iduser", "isgold").map { user.getString(it) })
        assertEquals("5", login("bobbie", "wrong1").getString("er"))
    }

    @Test
    fun blockedDisabledAndForgottenPasswordAnswerTheCodesCallersBranchOn() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        server.setBlocked(id, true)
        // A blocked member gets "100". After unblocking, disableFunc returns 1 and the same login
        // then gets "300".
        assertEquals("100", login("alice", "secret1").getString("er"))
        server.setBlocked(id, false)
        assertEquals(1, UserFunctions().disableFunc(server.uid(id), id, "1"))
        assertEquals("300", login("alice", "secret1").getString("er"))
        // A known email gets "0" and an unknown one gets "5".
        assertEquals("0", UserFunctions().GetPass("YOUR_API_KEY", "alice@mail.example").getString("er"))
        assertEquals("5", UserFunctions().GetPass("YOUR_API_KEY", "nobody@mail.example").getString("er"))
    }

    @Test
    fun aListReplyCarriesItsStatusAndHeaderInRowZero() {
        val server = Support.server()
        val me = Support.member(server, "alice")
        // alice is followed by eleven more members, so the search spans two pages and page "1"
        // holds ten rows.
        for (i in 1..11) Support.member(server, "member$i", "2")
        val page = UserFunctions().getInfoForSearch("fr", server.uid(me), "alice", me, "1")
        assertEquals(10, page.size)
        // Row 0 carries the status "er" and the page count "nbPage" next to the first member's
        // fields; later rows hold member fields only.
        assertEquals(listOf("0", "2", "member1"), listOf("er", "nbPage", "ulotr").map { page[0][it] })
        assertEquals("member2", page[1]["ulotr"])
        assertFalse(page[1].containsKey("er"))
        // Page "3" is past the last page, so the reply is a single row with "er" "3" and the page
        // count.
        assertEquals(listOf(mapOf("er" to "3", "nbPage" to "2")),
            UserFunctions().getInfoForSearch("fr", server.uid(me), "alice", me, "3"))
    }

    @Test
    fun anUnreachableServerGivesTheFailureValuesCallersExpect() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        val uid = server.uid(id)
        // Stopping the server makes every call below fail; the finally block starts it again for
        // the tests that follow.
        server.stop()
        try {
            val uf = UserFunctions()
            assertFalse(uf.isreachible())
            // With no server, a login returns an empty JSON object. The other calls return "600"
            // or 600, jsonnow returns 1 followed by seven zeros, and sendmessage returns "5".
            assertEquals(0, login("alice", "secret1").length())
            assertEquals("600", uf.GetPass("YOUR_API_KEY", "alice@mail.example").getString("er"))
            assertEquals(600, uf.isGold(uid, id))
            assertArrayEquals(intArrayOf(1, 0, 0, 0, 0, 0, 0, 0), uf.jsonnow(uid, id, ""))
            assertEquals(listOf(mapOf("er" to "600")), uf.getInfoForSearch("fr", uid, "alice", id, "1"))
            assertEquals(listOf("600"), uf.getProvince("fr"))
            assertEquals("5", uf.sendmessage("fr", id, "2", uid, "Bonjour", "1.0", "1").getString("er"))
        } finally {
            ReplacementServer.start()
        }
    }
}
