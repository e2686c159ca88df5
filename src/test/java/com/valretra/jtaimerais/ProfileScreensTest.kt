/*
 * Walks a member's own screens under Robolectric: the dashboard menu into MyProfile and its album
 * WebView, an album link that no app can open, the page reports on the presence socket, and an
 * administrator approving a waiting profile picture. Screens are chained by taking the intent the
 * previous one started from Support.nextScreen and building the next activity from it. dashboard
 * logs the member in before opening DashboardActivity, and withText finds controls that have no id
 * by their displayed text.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.time.LocalDate
import java.time.Period
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    @Test
    fun myProfileShowsTheStoredProfileAndOpensTheAlbumPage() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val dashboard = dashboard(server, "alice", a)
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_profile, 0)
        val profile = Robolectric.buildActivity(MyProfile::class.java, Support.nextScreen()).setup().get()
        // The expected age is computed at run time from a fixed birth date, so the text matches on
        // any day.
        val age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).years
        assertEquals("alice, $age", profile.findViewById<TextView>(R.id.usernamet).text.toString())
        assertEquals("alice@mail.example", profile.findViewById<TextView>(R.id.email).text.toString())
        assertEquals("Rennes, fr", profile.findViewById<TextView>(R.id.locationt).text.toString())
        withText(profile, profile.getString(R.string.myalbum)).performClick()
        val albumIntent = Support.nextScreen()
        assertEquals(Album::class.java.name, albumIntent.component!!.className)
        val album = Robolectric.buildActivity(Album::class.java, albumIntent).setup().get()
        // The shadow WebView records the last address passed to loadUrl.
        val url = shadowOf(album.findViewById<WebView>(R.id.content_frame)).lastLoadedUrl
        // Only the fixed prefix and the part carrying the member's uid are checked, and the url
        // itself is the failure message.
        assertTrue(url, url.startsWith("https://www.appsite.example/jqueryupload/showmob.php?getlangue=fr&idapp=CK"))
        assertTrue(url, url.contains("FC&uidapp=" + server.uid(a) + "*"))
    }

    @Test
    fun albumPageLinkThatNoAppOpensLeavesTheAlbumOpen() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val album = Robolectric.buildActivity(Album::class.java,
            Support.memberIntent(Album::class.java, server, "alice", a)).setup().get()
        // With checkActivities(true), Robolectric throws when an activity is started that nothing
        // can resolve, so this exercises the no-app path.
        shadowOf(album.application).checkActivities(true)
        val web = album.findViewById<WebView>(R.id.content_frame)
        // Returning true means the WebView does not load the link itself, and the album must still
        // not be finishing.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "nosuchapp://open"))
        assertFalse(album.isFinishing)
    }

    @Test
    fun eachScreenReportsTheMembersPageOnThePresenceSocket() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val dashboard = dashboard(server, "alice", a)
        // Presence is reported asynchronously over the socket, so the test waits for online with
        // page "home" before moving on.
        Support.waitUntil { server.online(a) && server.page(a) == "home" }
        dashboard.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_profile, 0)
        Robolectric.buildActivity(MyProfile::class.java, Support.nextScreen()).setup()
        // Opening MyProfile must switch the reported page while the member stays online.
        Support.waitUntil { server.page(a) == "myprofile" }
        assertTrue(server.online(a))
    }

    @Test
    fun adminApprovesAWaitingPictureFromTheProfile() {
        val server = Support.server()
        val admin = Support.member(server, "admin")
        val b = Support.member(server, "bob", "2")
        // bob's pending picture is placed in the waiting folder, and its 3 bytes are what the
        // final size check expects under profiles.
        server.putFile("/users/profileswaiting/$b.jpg", byteArrayOf(1, 2, 3))
        val dashboard = dashboard(server, "admin", admin)
        dashboard.findViewById<View>(R.id.newpics).performClick()
        val pics = Robolectric.buildActivity(Friendslist::class.java, Support.nextScreen()).setup().get()
        // Row 0 is the only waiting picture.
        tap(pics.listView, 0)
        val profile = Robolectric.buildActivity(Profile::class.java, Support.nextScreen()).setup().get()
        profile.findViewById<View>(R.id.imguser).performClick()
        val next = Support.nextScreen()
        assertEquals(NewPic::class.java.name, next.component!!.className)
        assertEquals("https://www.appsite.example/users/profileswaiting/$b.jpg", next.getStringExtra("thumb"))
        val newPic = Robolectric.buildActivity(NewPic::class.java, next).setup().get()
        assertEquals("bob", newPic.findViewById<TextView>(R.id.usernamet).text.toString())
        // The current dialog is kept so the wait below can tell the approval's new dialog from an
        // older one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        withText(newPic, newPic.getString(R.string.picapprove)).performClick()
        Support.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        assertEquals(newPic.getString(R.string.done),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Approval moves the file: it is gone from profileswaiting and the same 3 bytes are under
        // profiles.
        assertNull(server.file("/users/profileswaiting/$b.jpg"))
        assertEquals(3, server.file("/users/profiles/$b.jpg").size)
    }

    private fun dashboard(server: ReplacementServer, name: String, iduser: String): DashboardActivity {
        Support.logIn(server, name, iduser)
        return Robolectric.buildActivity(DashboardActivity::class.java,
            Support.memberIntent(DashboardActivity::class.java, server, name, iduser)).setup().get()
    }

    private fun tap(list: ListView, position: Int) {
        // getView with a null convert view builds a fresh row, so the click does not depend on the
        // list having been laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** The view of a screen that shows [text] (controls without an id). */
    private fun withText(activity: Activity, text: String): View {
        // Depth-first search from the decor view for the first TextView, Buttons included, whose
        // text equals the given text. A miss ends in a NullPointerException at the !! below.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        return find(activity.window.decorView)!!
    }
}
