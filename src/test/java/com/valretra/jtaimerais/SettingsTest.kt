/*
 * Covers the settings screens reached from settings under Robolectric. On the account screen it
 * tests the notification toggle, the language choice, disabling the account and the gold purchase;
 * on the privacy screen, the criteria switches, the age range and the countries. openFromSettings
 * logs alice in, opens settings and follows one button to the screen under test. Each test then
 * changes a control and reads the stored result back through UserFunctions or the local
 * DatabaseHandler. Saving runs in the background and loading shows a dialog, so tests poll with
 * Support.waitUntil and use loaded to see the load dialog gone.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import library.DatabaseHandler
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** Logs alice in, opens settings as the dashboard does (notifications off) and taps one of its buttons. */
    private fun <T : Activity> openFromSettings(server: ReplacementServer, alice: String, button: Int, screen: Class<T>): T {
        Support.logIn(server, "alice", alice)
        val settings = Robolectric.buildActivity(settings::class.java,
            Support.memberIntent(settings::class.java, server, "alice", alice).putExtra("notif", "0")).setup().get()
        settings.findViewById<Button>(button).performClick()
        val next = Support.nextScreen()
        // Fails early if the button started a screen other than the one expected.
        assertEquals(screen.name, next.component!!.className)
        return Robolectric.buildActivity(screen, next).setup().get()
    }

    private fun criterion(server: ReplacementServer, id: String, key: String): String =
        UserFunctions().GetCriteria(server.uid(id), id).getString(key)

    /**
     * True once no dialog is showing, and also before any dialog exists.
     */
    private fun loaded() = ShadowDialog.getLatestDialog()?.isShowing != true

    @Test
    fun notificationToggleIsStoredOnTheServer() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val account = openFromSettings(server, alice, R.id.globalsettings, settingsAccount::class.java)
        val toggle = account.findViewById<ToggleButton>(R.id.notificationtoggle)
        // Here alice starts with notifications off, so one click must turn them on.
        assertFalse(toggle.isChecked)
        toggle.performClick()
        Support.waitUntil { UserFunctions().getNotif(server.uid(alice), alice) == 1 }
        assertTrue(toggle.isChecked)
    }

    @Test
    fun languageChoiceIsStoredAndRestartsTheScreenInThatLanguage() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val account = openFromSettings(server, alice, R.id.globalsettings, settingsAccount::class.java)
        account.window.decorView.findViewWithTag<Button>("en").performClick()
        // Choosing "en" stores it at index 3 of the local user details, finishes the screen and
        // starts a new settingsAccount whose configuration is English.
        assertEquals("en", DatabaseHandler(RuntimeEnvironment.getApplication()).userDetails[3])
        assertTrue(account.isFinishing)
        val next = Support.nextScreen()
        assertEquals(settingsAccount::class.java.name, next.component!!.className)
        val again = Robolectric.buildActivity(settingsAccount::class.java, next).setup().get()
        assertEquals("en", again.resources.configuration.locale.language)
    }

    @Test
    fun privacyCriteriaAndDraggedAgesAreStoredAndReadBackOnReopening() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val privacy = openFromSettings(server, alice, R.id.privacysettings, settingsPrivacy::class.java)
        Support.waitUntil { loaded() }
        privacy.findViewById<Switch>(R.id.switchmen).performClick()
        // The men switch is saved at once as criterion "m" = "1".
        Support.waitUntil { criterion(server, alice, "m") == "1" }

        val age = privacy.findViewById<RelativeLayout>(R.id.age)
        val bar = age.getChildAt(0)
        // The bar has zero width until it is laid out, and the drag coordinates below depend on
        // its width.
        Support.waitUntil { bar.width > 0 }
        // The max thumb is at the right end; drag it to where 40 lies on the 18..85 bar.
        val r = 12 * privacy.resources.displayMetrics.density
        // With width 400 and density 1, r is 12, so the thumb moves from 388 to 12 + 22/67 × 376 ≈
        // 135.5.
        drag(bar, bar.width - r, r + (40 - 18) / 67f * (bar.width - 2 * r), bar.height / 2f)
        // Only the max thumb moved, so the min label stays at 18.
        assertEquals("18", privacy.findViewById<TextView>(R.id.ageminc).text.toString())
        assertEquals("40", privacy.findViewById<TextView>(R.id.agemaxc).text.toString())
        val column = age.parent as ViewGroup
        // The save control has no id and sits right after the age bar in its column.
        column.getChildAt(column.indexOfChild(age) + 1).performClick()
        Support.waitUntil { criterion(server, alice, "amax") == "40" }
        assertEquals("18", criterion(server, alice, "amin"))

        // Reopening with the same intent reloads the criteria from the server, so the switches and
        // the age label show the saved values.
        val reopened = Robolectric.buildActivity(settingsPrivacy::class.java, privacy.intent).setup().get()
        Support.waitUntil { reopened.findViewById<Switch>(R.id.switchmen).isChecked }
        assertFalse(reopened.findViewById<Switch>(R.id.switchwomen).isChecked)
        assertEquals("40", reopened.findViewById<TextView>(R.id.agemaxc).text.toString())
    }

    @Test
    fun storedAgesAndCountriesStayWhenSavingUntouchedAgesAndPickingAnotherCountry() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        // "agemin" takes min*max, and "pays" takes country codes each followed by "*".
        UserFunctions().updateCriteria(server.uid(alice), alice, "agemin", "25*40")
        UserFunctions().updateCriteria(server.uid(alice), alice, "pays", "BE*")
        val privacy = openFromSettings(server, alice, R.id.privacysettings, settingsPrivacy::class.java)
        Support.waitUntil { loaded() }
        val age = privacy.findViewById<RelativeLayout>(R.id.age)
        (age.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(age) + 1).performClick() }
        Support.waitUntil { loaded() }
        val reset = privacy.findViewById<Button>(R.id.resetcount)
        (reset.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(reset) - 1).performClick() }
        // Picking item 2 appends to the stored list, which the test expects to grow from "BE*" to
        // "BE*CH*".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // Waits for any change of the list, and the exact value is asserted next.
        Support.waitUntil { criterion(server, alice, "sc") != "BE*" }
        assertEquals("BE*CH*", criterion(server, alice, "sc"))
        assertEquals("25", criterion(server, alice, "amin"))
        assertEquals("40", criterion(server, alice, "amax"))
    }

    @Test
    fun disablingTheAccountDisablesItOnTheServerAndOpensLogin() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val account = openFromSettings(server, alice, R.id.globalsettings, settingsAccount::class.java)
        account.findViewById<Button>(R.id.disableb).performClick()
        // Confirming the disable dialog opens LoginActivity and empties index 4 of the local user
        // details.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next = Support.nextScreen()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("", DatabaseHandler(RuntimeEnvironment.getApplication()).userDetails[4])
        val login = UserFunctions().loginUser("1", "1", "id", "15", "key", "device", "model", "alice", "secret1", "0", "0")
        // A fresh login as alice answers "300" once the account is disabled.
        assertEquals("300", login.getString("er"))
    }

    @Test
    fun goldAccountLeadsToAnUnpaidPurchaseAndTheMemberStaysNotGold() {
        val server = Support.server()
        val alice = Support.member(server, "alice")
        val account = openFromSettings(server, alice, R.id.globalsettings, settingsAccount::class.java)
        account.findViewById<Button>(R.id.goldaccount).performClick()
        var next = Support.nextScreen()
        assertEquals(InApp_intro::class.java.name, next.component!!.className)
        Robolectric.buildActivity(InApp_intro::class.java, next).setup().get().findViewById<Button>(R.id.goldbuy).performClick()
        next = Support.nextScreen()
        assertEquals(Inapp::class.java.name, next.component!!.className)
        val inapp = Robolectric.buildActivity(Inapp::class.java, next).setup().get()
        // The purchase flow ends on Inapp showing goldnotpaid, and isGold on the server stays 0.
        assertEquals(inapp.getString(R.string.goldnotpaid), inapp.findViewById<TextView>(R.id.goldanswer).text.toString())
        assertEquals(0, UserFunctions().isGold(server.uid(alice), alice))
    }

    /**
     * Same three-event gesture as NotificationsTest's touchRow, but in the view's own pixels
     * rather than fractions of its width.
     */
    private fun drag(view: View, fromX: Float, toX: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0))
    }
}
