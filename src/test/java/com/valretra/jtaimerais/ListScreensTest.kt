/*
 * Tests the list screens reached from the dashboard (inbox, search, friends and who-saw-me) and
 * the screens a row tap or a control starts from them. Each test seeds the replacement server and
 * gets a logged-in dashboard from the dashboard helper. It then triggers a dashboard control and
 * builds the next screen from the intent that Support.nextScreen returns. The names and tap
 * helpers build rows straight from the list adapter. dialogAfter compares dialogs by identity with
 * the one shown before, so an older dialog is never taken for the new answer.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class ListScreensTest {

    @Test
    fun inboxShowsTheServersConversationsAndATapOpensTheChat() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // Bob writes to alice, so alice's inbox should hold exactly one conversation.
        UserFunctions().sendmessage("fr", b, a, server.uid(b), "Bonjour Alice", "1.0", "1")
        val dashboard = dashboard(server, "alice", a)
        (dashboard.findViewById<View>(R.id.inboxt).parent as View).performClick()
        val inbox = Robolectric.buildActivity(Inboxlist::class.java, Support.nextScreen()).setup().get()
        // The adapter is set only after the conversations arrive, so a null adapter means the load
        // is still pending.
        Support.waitUntil { inbox.listView.adapter != null }
        assertEquals(1, inbox.listView.adapter.count)
        // tap both returns the row view for the text checks and starts the chat screen checked
        // below.
        val row = tap(inbox.listView, 0)
        assertEquals("bob", row.findViewById<TextView>(R.id.usernamei).text.toString())
        assertEquals("Bonjour Alice", row.findViewById<TextView>(R.id.messagei).text.toString())
        val chat = Support.nextScreen()
        assertEquals(ChatPrivateActivity::class.java.name, chat.component!!.className)
        assertEquals("bob", chat.getStringExtra("titre"))
        // The chat is identified by bob's member id. Its messages travel in the intent as a
        // serializable list of maps, with bob's message first.
        assertEquals(b, chat.getStringExtra("idchat"))
        val messages = chat.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>
        assertEquals("Bonjour Alice", messages[0]["message"])
    }

    @Test
    fun searchListsTheOtherMembersATapOpensTheProfileAndFilterOpensFiltering() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        Support.member(server, "carol")
        val dashboard = dashboard(server, "alice", a)
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_search, 0)
        val search = Robolectric.buildActivity(Searchlist::class.java, Support.nextScreen()).setup().get()
        // Alice is not in her own search results. The other two members are expected in creation
        // order.
        assertEquals(listOf("bob", "carol"), names(search.listView))
        tap(search.listView, 0)
        assertProfileOf(Support.nextScreen(), b, "bob")
        // The filter control has no id, so it is found by its visible text.
        withText(search, search.getString(R.string.filtertitle)).performClick()
        val filtering = Support.nextScreen()
        assertEquals(Filtering::class.java.name, filtering.component!!.className)
        // Filtering receives alice's id and uid, so it can query the server on her behalf.
        assertEquals(a, filtering.getStringExtra("iduser"))
        assertEquals(server.uid(a), filtering.getStringExtra("uid"))
    }

    @Test
    fun friendsListShowsAnAcceptedFriendAndATapOpensTheProfile() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // Each member adds the other, with "1" as the last argument. After both calls, the friends
        // title is expected to count one friend.
        UserFunctions().addfriend(b, server.uid(b), a, "1")
        UserFunctions().addfriend(a, server.uid(a), b, "1")
        val dashboard = dashboard(server, "alice", a)
        (dashboard.findViewById<View>(R.id.friendst).parent as View).performClick()
        val friends = Robolectric.buildActivity(Friendslist::class.java, Support.nextScreen()).setup().get()
        // The title carries the number of friends in brackets.
        assertEquals("Amis (1)", friends.findViewById<TextView>(R.id.thetitle).text.toString())
        assertEquals(listOf("bob"), names(friends.listView))
        tap(friends.listView, 0)
        assertProfileOf(Support.nextScreen(), b, "bob")
    }

    @Test
    fun seenListShowsAVisitorAndATapOpensTheProfile() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // Bob views alice's profile, which makes bob the one visitor in alice's who-saw-me list.
        UserFunctions().getInfoProfile("fr", server.uid(b), b, a, "alice", "2")
        val dashboard = dashboard(server, "alice", a)
        (dashboard.findViewById<View>(R.id.visitorst).parent as View).performClick()
        val seen = Robolectric.buildActivity(Seenlist::class.java, Support.nextScreen()).setup().get()
        assertEquals("Qui m'a vu (1)", seen.findViewById<TextView>(R.id.thetitle).text.toString())
        assertEquals(listOf("bob"), names(seen.listView))
        tap(seen.listView, 0)
        assertProfileOf(Support.nextScreen(), b, "bob")
    }

    /**
     * Alice is the only member, so friends, visitors and search all answer with nothing. The test
     * expects the emptyfolder message as a dialog on the dashboard. The empty inbox is different:
     * Inboxlist is still started, and its dialog appears while that screen is being set up.
     */
    @Test
    fun emptyAnswersShowTheEmptyFolderMessage() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val dashboard = dashboard(server, "alice", a)
        val empty = dashboard.getString(R.string.emptyfolder)
        assertEquals(empty, dialogAfter { (dashboard.findViewById<View>(R.id.friendst).parent as View).performClick() })
        assertEquals(empty, dialogAfter { (dashboard.findViewById<View>(R.id.visitorst).parent as View).performClick() })
        assertEquals(empty, dialogAfter {
            dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_search, 0)
        })
        (dashboard.findViewById<View>(R.id.inboxt).parent as View).performClick()
        val inbox = Support.nextScreen()
        // The dialog is expected during Inboxlist setup, so building the activity is itself the
        // action passed to dialogAfter.
        assertEquals(empty, dialogAfter { Robolectric.buildActivity(Inboxlist::class.java, inbox).setup() })
    }

    /**
     * Records the login before building the dashboard, because the dashboard is started with that
     * member's session.
     */
    private fun dashboard(server: ReplacementServer, name: String, iduser: String): DashboardActivity {
        Support.logIn(server, name, iduser)
        return Robolectric.buildActivity(DashboardActivity::class.java,
            Support.memberIntent(DashboardActivity::class.java, server, name, iduser)).setup().get()
    }

    /** The member names shown in a list of MemberAdapter rows. */
    private fun names(list: ListView): List<String> =
        (0 until list.adapter.count).map {
            // A null convertView makes the adapter inflate a fresh row for each position. The
            // names therefore come from the adapter data, whether or not the ListView has created
            // child views.
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.username).text.toString()
        }

    /** Taps a row as the member does; returns the row's view. */
    private fun tap(list: ListView, position: Int): View {
        // The row is built by the adapter, as in names. performItemClick then hands it, with its
        // position and item id, to the list's item click listener.
        val row = list.adapter.getView(position, null, list)
        list.performItemClick(row, position, list.adapter.getItemId(position))
        return row
    }

    private fun assertProfileOf(next: android.content.Intent, iduser: String, name: String) {
        assertEquals(Profile::class.java.name, next.component!!.className)
        assertEquals(iduser, next.getStringExtra("ilotr"))
        assertEquals(name, next.getStringExtra("ulotr"))
    }

    /** The message of the next alert dialog shown after [action]. */
    private fun dialogAfter(action: () -> Unit): String {
        // The current latest dialog is remembered, and it may be null. A dialog left over from an
        // earlier action then cannot satisfy the wait.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        action()
        // The check uses identity (!==), not the message. A new dialog with the same text as the
        // previous one still counts as new.
        Support.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /** The view of a screen that shows [text] (controls without an id). */
    private fun withText(activity: Activity, text: String): View {
        // Searches depth-first in child order and returns the first TextView whose whole text
        // equals the target. Buttons are TextViews, so they match too.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Throws a NullPointerException when no view on the screen shows the text, which fails the
        // test.
        return find(activity.window.decorView)!!
    }
}
