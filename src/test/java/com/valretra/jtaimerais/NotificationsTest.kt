/*
 * Tests the Notifications list and the blocked-members list of settingsBlocking under Robolectric.
 * Each test first causes a server-side event through UserFunctions, either a profile visit or
 * blocknow. It then opens the screen with a member intent and waits for its rows to be laid out.
 * touchRow sends synthetic gestures: a tap at mid-width opens the visitor's Profile, and a
 * right-to-left swipe reveals the row's delete view. Results are read from the next started
 * activity, the adapter count and fresh UserFunctions queries.
 */
package com.valretra.jtaimerais

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /** bob visits alice's profile; alice's Notifications screen opens with its one row laid out. */
    private fun visitedNotifications(server: ReplacementServer, alice: String, bob: String): ListView {
        // bob's visit is what creates the single notification that alice's screen then lists.
        UserFunctions().getInfoProfile("fr", server.uid(bob), bob, alice, "alice", "2")
        val screen = Robolectric.buildActivity(Notifications::class.java,
            Support.memberIntent(Notifications::class.java, server, "alice", alice)).setup().get()
        val list = screen.listView
        // Rows load asynchronously, so the list is polled until exactly one child exists, and
        // touchRow needs that child's top and bottom.
        Support.waitUntil { list.childCount == 1 }
        return list
    }

    /** A touch on a row from one fraction of the list's width to another (the same for a tap). */
    private fun touchRow(list: ListView, row: Int, fromX: Float, toX: Float) {
        val child = list.getChildAt(row)
        // Vertical centre of the row: top 0 and bottom 100 give y 50.
        val y = (child.top + child.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        // fromX and toX are fractions of the list width. With width 400, a swipe from 0.9 to 0.1
        // sends DOWN at 360, MOVE at 200 and UP at 40. Equal fractions give a tap with no
        // horizontal travel.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * list.width, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2 * list.width, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX * list.width, y, 0))
    }

    @Test
    fun tapOnANotificationOpensTheVisitorsProfile() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val bob = Support.member(server, "bob", "2")
        val list = visitedNotifications(server, alice, bob)
        touchRow(list, 0, 0.5f, 0.5f)
        val next = Support.nextScreen()
        assertEquals(Profile::class.java.name, next.component!!.className)
        assertEquals(bob, next.getStringExtra("ilotr"))
        assertEquals("bob", next.getStringExtra("ulotr"))
    }

    @Test
    fun swipeThenTapRevealsDeleteInsteadOfTheProfileAndDeleteRemovesTheNotification() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val bob = Support.member(server, "bob", "2")
        val list = visitedNotifications(server, alice, bob)
        val row = list.getChildAt(0)
        assertEquals("a visité votre profil", row.findViewById<TextView>(R.id.content).text.toString())
        touchRow(list, 0, 0.9f, 0.1f)
        val delete = row.findViewById<View>(R.id.supprimer)
        // The delete view gets its click listener only once the swipe has been handled, so this
        // wait proves the swipe took effect.
        Support.waitUntil { delete.hasOnClickListeners() }
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        Support.waitUntil { list.adapter.count == 0 }
        // No activity was started, so the swipe did not also count as a tap that opens the
        // profile.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // With its only notification deleted, alice's listing answers "222" instead of a row.
        assertEquals("222", UserFunctions().listNotifications("fr", server.uid(alice), alice, 1)[0]["er"])
    }

    @Test
    fun blockedMemberIsListedAndSwipeThenRemoveUnblocksItEvenAfterATapOnAnotherRow() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val bob = Support.member(server, "bob", "2")
        val carol = Support.member(server, "carol", "2")
        // Two blocks give the list two rows in no fixed order, so bob's row is found by its
        // username below.
        UserFunctions().blocknow(server.uid(alice), alice, carol, "1")
        UserFunctions().blocknow(server.uid(alice), alice, bob, "1")
        Support.logIn(server, "alice", alice)
        val settings = Robolectric.buildActivity(settings::class.java,
            Support.memberIntent(settings::class.java, server, "alice", alice).putExtra("notif", "0")).setup().get()
        settings.findViewById<Button>(R.id.blockingsettings).performClick()
        val next = Support.nextScreen()
        assertEquals(settingsBlocking::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(settingsBlocking::class.java, next).setup().get().listView
        Support.waitUntil { list.childCount == 2 }
        val names = (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.username).text.toString() }
        val row = names.indexOf("bob")
        touchRow(list, row, 0.9f, 0.1f)
        val delete = list.getChildAt(row).findViewById<View>(R.id.supprimer)
        Support.waitUntil { delete.hasOnClickListeners() }
        // 1 - row is the other of the two rows, and tapping it must open a Profile while bob's
        // delete view stays armed.
        touchRow(list, 1 - row, 0.5f, 0.5f)
        assertEquals(Profile::class.java.name, Support.nextScreen().component!!.className)
        delete.performClick()
        Support.waitUntil { list.adapter.count == 1 }
        // Only bob's block is removed: he now reads 12, the value ProfileTest pairs with the
        // not-blocked label, while carol keeps 11.
        assertEquals(12, UserFunctions().getblock(alice, bob, server.uid(alice)))
        assertEquals(11, UserFunctions().getblock(alice, carol, server.uid(alice)))
    }
}
