/*
 * Tests what one member can do on another's Profile under Robolectric. Each effect is checked on
 * the screen's fields and on the replacement server through UserFunctions queries. openProfile
 * logs the viewer in, fetches the other member's row with getInfoProfile and copies the listed
 * keys into the Profile intent. The screens answer through AlertDialogs, which waitForDialog polls
 * for and confirm accepts. Both button and waitForDialog match by text, so they depend on the
 * resource strings that the screens show.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ReplacementServer

/** The jobs of another member's Profile (alice visits bob): like, befriend, block and report, the album. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Used only for direct server queries, while each test builds its own server and members.
     */
    private val uf = UserFunctions()

    @Test
    fun likeIsStoredOnTheServerAndShown() {
        val server = Support.server()
        val (a, b) = members(server)
        val profile = openProfile(server, "alice", a, b, "bob")

        profile.findViewById<ImageView>(R.id.rate).performClick()
        // The like is sent in the background, so the screen's ilike is awaited before the server
        // is asked.
        Support.waitUntil { profile.ilike == 1 }
        assertEquals(1, uf.doilike(a, server.uid(a), b))
    }

    @Test
    fun likeOnAFirstProfileGoesToItsMemberAfterASecondProfileIsOpened() {
        val server = Support.server()
        val (a, b) = members(server)
        val c = Support.member(server, "carol", "2")
        val first = openProfile(server, "alice", a, b, "bob")
        // Opening carol's profile afterwards must not redirect the first screen's like: bob must
        // get it and carol must not.
        openProfile(server, "alice", a, c, "carol")

        first.findViewById<ImageView>(R.id.rate).performClick()
        Support.waitUntil { first.ilike == 1 }
        assertEquals(1, uf.doilike(a, server.uid(a), b))
        assertEquals(0, uf.doilike(a, server.uid(a), c))
    }

    @Test
    fun friendRequestIsSeenByTheOtherMemberWhoAcceptsIt() {
        val server = Support.server()
        val (a, b) = members(server)
        val profile = openProfile(server, "alice", a, b, "bob")

        profile.findViewById<ImageView>(R.id.makefriends).performClick()
        // Adding needs a confirmation first. Afterwards alice's screen holds friends 3, and
        // checkfriends from bob's side answers 2.
        confirm(profile.getString(R.string.youwantadd))
        Support.waitUntil { profile.friends == 3 }
        assertEquals(2, uf.checkfriends(b, server.uid(b), a))

        val other = openProfile(server, "bob", b, a, "alice")
        // bob opening alice's profile shows her pending request in a dialog, and accepting it
        // makes his screen and the server's check from alice's side both read 1.
        confirm("alice " + other.getString(R.string.sentfriednreq))
        Support.waitUntil { other.friends == 1 }
        assertEquals(1, uf.checkfriends(a, server.uid(a), b))
    }

    @Test
    fun blockingScreenBlocksAndReportsOnce() {
        val server = Support.server()
        val (a, b) = members(server)
        val profile = openProfile(server, "alice", a, b, "bob")

        button(profile, R.string.block).performClick()
        val next = Support.nextScreen()
        assertEquals(Blocking::class.java.name, next.component!!.className)
        // Profile passes its current block state as "blocked", and "12" goes with the not-blocked
        // label checked just below.
        assertEquals("12", next.getStringExtra("blocked"))
        val blocking = Robolectric.buildActivity(Blocking::class.java, next).setup().get()
        val label = blocking.findViewById<TextView>(R.id.lblRateMe)
        assertEquals(blocking.getString(R.string.notblocked, "bob"), label.text.toString())

        blocking.findViewById<Button>(R.id.btnSubmit).performClick()
        waitForDialog(blocking.getString(R.string.membernbll))
        // After submitting, getblock answers 11 and the button switches to the unblock label.
        assertEquals(11, uf.getblock(a, b, server.uid(a)))
        assertEquals(blocking.getString(R.string.deblock), blocking.findViewById<Button>(R.id.btnSubmit).text.toString())

        // Two reports in a row: the first confirmed one shows reported, and the second shows
        // alreadyrep.
        for (expected in listOf(R.string.reported, R.string.alreadyrep)) {
            blocking.findViewById<Button>(R.id.reportb).performClick()
            confirm(blocking.getString(R.string.ratinginfo))
            waitForDialog(blocking.getString(expected))
        }
    }

    @Test
    fun albumOpensGallerypWithItsPictures() {
        val server = Support.server()
        val (a, b) = members(server)
        val profile = openProfile(server, "alice", a, b, "bob")

        button(profile, R.string.fromgal).performClick()
        // With no album files the gallery button only shows the empty-folder dialog and starts no
        // screen.
        waitForDialog(profile.getString(R.string.emptyfolder))

        server.putFile("/users/albums/$b/1.jpg", jpeg())
        server.putFile("/users/albums/$b/2.jpg", jpeg())
        button(profile, R.string.fromgal).performClick()
        val next = Support.nextScreen()
        assertEquals(galleryp::class.java.name, next.component!!.className)
        val gallery = Robolectric.buildActivity(galleryp::class.java, next).setup().get()
        assertEquals("bob", gallery.findViewById<TextView>(R.id.usernamet).text.toString())
        val box = gallery.findViewById<LinearLayout>(R.id.gallerybox)
        // One ImageView per album file.
        assertEquals(2, box.childCount)
        // Pictures decode asynchronously, and a width of 37 shows that each drawable is the
        // picture made by jpeg().
        Support.waitUntil {
            (0 until box.childCount).all { ((box.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap?.width == 37 }
        }
    }

    /** An administrator first (account 1), then alice and bob; returns alice's and bob's ids. */
    private fun members(server: ReplacementServer): Pair<String, String> {
        Support.member(server, "admin")
        return Pair(Support.member(server, "alice"), Support.member(server, "bob", "2"))
    }

    /** Opens [other]'s Profile for the logged-in [name] with the extras of getInfoProfile's row, as Activities does. */
    private fun openProfile(server: ReplacementServer, name: String, id: String, other: String, otherName: String): Profile {
        Support.logIn(server, name, id)
        // Only the first returned row is used, and keys it lacks become null extras.
        val row = uf.getInfoProfile("fr", server.uid(id), id, other, otherName, "")[0]
        val intent = Support.memberIntent(Profile::class.java, server, name, id)
        for (key in listOf("ilotr", "ulotr", "photo", "job", "lookingfor", "actualrel", "annonce", "annonce2",
                "registered", "yeux", "cheuveux", "physique", "demenage", "fumeur", "aenfants", "veuenfants",
                "religion", "country", "age1", "rating", "lastseen", "indice", "indicet", "astro")) {
            intent.putExtra(key, row[key])
        }
        return Robolectric.buildActivity(Profile::class.java, intent).setup().get()
    }

    /** The button of [activity] whose word is [text]. */
    private fun button(activity: Activity, text: Int): Button {
        fun find(v: View): Button? = when {
            v is Button && v.text.toString() == activity.getString(text) -> v
            // firstNotNullOfOrNull stops at the first match in depth-first order, and a miss ends
            // at the !! below.
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    /** Waits until the latest dialog shows [message]. */
    private fun waitForDialog(message: String): AlertDialog {
        Support.waitUntil {
            // The dialog must be showing, not only carry the message, because a dismissed dialog
            // with the same text can still be the latest. The == true turns a missing dialog into
            // false.
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowMessage(it) == message } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Waits for the dialog showing [message] and presses its positive button (Yes, ACCEPT). */
    private fun confirm(message: String) {
        waitForDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun shadowMessage(dialog: AlertDialog): String? = shadowOf(dialog).message?.toString()

    /** A small picture of 37 x 23 pixels, as an album picture. */
    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        // The pixels are left at their default, so only the 37 by 23 size matters to the gallery
        // check.
        ImageIO.write(BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }
}
