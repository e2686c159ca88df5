/*
 * Tests the login flow and the account screens: password and fingerprint login, the language
 * choice, forgotten password, registration, location activation without a GPS fix, and removing or
 * disabling an account from settings. Most tests go through openLogin. It grants the location
 * permission and simulates a GPS fix, starts SplashScreen, builds the LoginActivity from the
 * intent SplashScreen started, then idles the main looper so queued startup work runs. Results are
 * read from the next started intent, from the user row stored by DatabaseHandler, or from the
 * latest alert dialog. Support.waitUntil covers server answers that arrive later.
 */
package com.valretra.jtaimerais

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import java.util.Calendar
import library.DatabaseHandler
import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The Robolectric application instance shared by the helpers, the shadow lookups and every
     * DatabaseHandler the tests open.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A device with its GPS on and a fix. */
    private fun locate() {
        // The permission is granted and the GPS provider enabled before the location is simulated,
        // so the simulated fix is delivered through an enabled provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.11; longitude = -1.68 })
    }

    /** The app started for the first time, with a GPS fix, shows its login screen. */
    private fun openLogin(): LoginActivity {
        locate()
        // LoginActivity is built from the intent that SplashScreen started, so it receives
        // whatever extras the splash screen adds.
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Support.nextScreen()).setup().get()
        // Idling runs the work that login setup queued on the main looper, so the screen is
        // settled before the test touches it.
        shadowOf(Looper.getMainLooper()).idle()
        return login
    }

    private fun signIn(login: LoginActivity, name: String, password: String) {
        login.findViewById<EditText>(R.id.login).setText(name)
        login.findViewById<EditText>(R.id.password).setText(password)
        // The values are set straight into the fields and the button is clicked. The result
        // arrives asynchronously, so callers wait for it.
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
    }

    @Test
    fun passwordLoginGetsPastTheLocationGateToTheDashboard() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        // Alice is made gold, which the intent for the dashboard should report as mIsPremium "1".
        server.setGold(id, true)
        val login = openLogin()

        // The wrong password is tried first. The error text shown in loger is polled, because the
        // answer comes back asynchronously.
        signIn(login, "alice", "wrong1")
        val error = login.findViewById<TextView>(R.id.loger)
        Support.waitUntil { error.text.toString() == login.getString(R.string.identifiers_incorrect) }

        signIn(login, "alice", "secret1")
        val next = Support.nextScreen()
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        assertEquals("1", next.getStringExtra("mIsPremium"))
        val user = DatabaseHandler(app).userDetails
        // The first three stored fields are expected to be the name, the server uid and the member
        // id, in that order.
        assertEquals(listOf("alice", server.uid(id), id), user.take(3))
    }

    @Test
    fun choosingEnglishShowsTheLoginScreenAndTheDashboardInEnglish() {
        val server = Support.server()
        Support.member(server, "alice")
        // The langbox child tagged "en" restarts the login screen. The screen is rebuilt from the
        // next intent, so the language travels in that intent.
        openLogin().findViewById<View>(R.id.langbox).findViewWithTag<View>("en").performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Support.nextScreen()).setup().get()
        assertEquals("Sign in", login.findViewById<Button>(R.id.email_sign_in_button).text.toString())
        signIn(login, "alice", "secret1")
        val next = Support.nextScreen()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        val page = shadowOf(dashboard.findViewById<WebView>(R.id.webmarquee)).lastLoadedUrl
        // The English dashboard loads the English marquee page.
        assertEquals("file:///android_asset/www/internet_en.html", page)
        // Opening the asset throws if the file is missing, so the page the dashboard loads must
        // exist in the assets.
        app.assets.open(page.removePrefix("file:///android_asset/")).close()
    }

    @Test
    fun fingerprintLogsInTheStoredMemberToTheDashboard() {
        val server = Support.server()
        val id = Support.member(server, "alice")
        // The biometric manager reports that authentication is possible with the weak biometric
        // and device credential authenticators, so the login screen can offer a fingerprint
        // prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        }
        // a member who logged out with the fingerprint on: the name and the flag stay, the session is gone
        DatabaseHandler(app).apply { addUserBegin("fr"); updateUser("fr", "alice", "", "", ""); updateFinger("1") }
        openLogin()

        // No click is made: the prompt is expected to be showing right after openLogin.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val next = Support.nextScreen()
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)
        val user = DatabaseHandler(app).userDetails
        assertEquals(listOf("alice", server.uid(id), id), user.take(3))
        // The sixth stored field is expected still to read "1", the value given to updateFinger
        // before the login.
        assertEquals("1", user[5])
    }

    @Test
    fun forgottenPasswordShowsTheServersAnswer() {
        val server = Support.server()
        // The account is added straight on the server with a known email, so the forgotten
        // password flow has a match for one of the two addresses.
        server.addAccount("alice", "secret1", "alice@mail.fr", "1", "01-01-1990", "fr", "Bretagne", "Rennes")
        val login = openLogin()
        // Both cases use the same screen: a known email should produce the check-your-mailbox
        // answer, and an unknown one the not-found answer.
        for ((email, answer) in listOf("alice@mail.fr" to R.string.verifierboite, "nobody@mail.fr" to R.string.pasfound)) {
            login.findViewById<View>(R.id.passoublie).performClick()
            val ask = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(ask).view as EditText).setText(email)
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Support.waitUntil {
                // The safe call is needed because the latest dialog may still be the ask dialog,
                // whose message can be null, until the answer dialog replaces it.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == login.getString(answer)
            }
        }
    }

    @Test
    fun registeringOpensLoginWithTheNewName() {
        Support.server()
        openLogin().findViewById<View>(R.id.btnLinkToRegister).performClick()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, Support.nextScreen()).setup().get()
        // The test waits until the province list holds more than one item, which signals that it
        // has loaded.
        Support.waitUntil { register.itemsPro.size > 1 }
        register.findViewById<EditText>(R.id.TextUsername).setText("charlie")
        register.findViewById<EditText>(R.id.EmailAddress).setText("charlie@mail.fr")
        register.findViewById<EditText>(R.id.TextPassword).setText("secret1")
        // The second child of the radio group is clicked.
        register.findViewById<RadioGroup>(R.id.radioGroup1).getChildAt(1).performClick()
        register.findViewById<View>(R.id.birthdayb).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog).apply { updateDate(1990, 4, 15) }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each picker takes its first item. The province choice comes last, because it starts the
        // city load waited for next.
        for (choice in listOf(R.id.statusb, R.id.lookingb, R.id.provinceb)) {
            register.findViewById<View>(choice).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        }
        // The city list loads after the province is chosen, so the test polls until it has more
        // than one item.
        Support.waitUntil { register.itemsCity.size > 1 }
        register.findViewById<View>(R.id.cityb).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        signUp(register)
        // Confirming the account-created dialog starts the login screen, which is expected to be
        // pre-filled with the new name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Support.nextScreen()).setup().get()
        assertEquals("charlie", login.findViewById<EditText>(R.id.login).text.toString())
        // A direct server login with the new name and password checks that the account was stored.
        // All the other arguments are empty.
        val stored = UserFunctions().loginUser("", "", "", "", "", "", "", "charlie", "secret1", "", "")
        assertEquals("1", stored.getString("er"))
    }

    @Test
    fun activatingWithoutAFixSaysSoAndHidesTheProgress() {
        Support.server()
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The GPS is off when the app starts, so the login screen opens in the state where
        // location still has to be activated.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Support.nextScreen()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // the GPS is then switched on, but the location right is not granted and there is no fix yet
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activate = login.findViewById<Button>(R.id.actifbutton)
        activate.performClick()
        // Idling for one second of looper time lets work posted with a delay run before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(login.getString(R.string.cannotgetgps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.GONE, login.findViewById<View>(R.id.boxprogress).visibility)
        // After the failed attempt the activate button stays disabled, and the progress box is
        // gone.
        assertEquals(false, activate.isEnabled)
    }

    @Test
    fun registeringInArabicInACountryWithoutProvincesOrCities() {
        Support.server()
        // The register screen is started directly with the getlangue extra set to "ar", without
        // going through the splash or login screens.
        val intent = Intent(app, RegisterActivity::class.java).putExtra("getlangue", "ar")
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        Support.waitUntil { register.itemsPro.size > 1 }
        register.findViewById<EditText>(R.id.TextUsername).setText("charlie")
        register.findViewById<EditText>(R.id.EmailAddress).setText("charlie@mail.fr")
        register.findViewById<EditText>(R.id.TextPassword).setText("secret1")
        register.findViewById<RadioGroup>(R.id.radioGroup1).getChildAt(1).performClick()
        // a birth date corrected in the reopened picker, whose latest date stays the same
        val latest = (1990..2000 step 10).map { year ->
            register.findViewById<View>(R.id.birthdayb).performClick()
            val picker = ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog
            picker.updateDate(year, 0, 1)
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            Calendar.getInstance().apply { timeInMillis = picker.datePicker.maxDate }[Calendar.YEAR]
        }
        assertEquals(latest[0], latest[1])
        assertEquals("2000-01-01", register.thebirthday)
        // Item 7 of livinginb is the country that the comment below names Sénégal.
        for ((choice, item) in listOf(R.id.statusb to 0, R.id.lookingb to 0, R.id.livinginb to 7)) {
            register.findViewById<View>(choice).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        }
        // withoutpro becoming true shows that the app has found the chosen country has no
        // provinces.
        Support.waitUntil { register.withoutpro }
        // Sénégal has no provinces: a tap on the city prompt loads its cities and keeps no city
        register.findViewById<View>(R.id.cityb).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The first tap only starts loading the cities, so no city is kept yet.
        assertEquals(null, register.cityres)
        Support.waitUntil { register.itemsCity.toList() == listOf("Dakar", "Thiès") }
        register.findViewById<View>(R.id.cityb).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Dakar", register.cityres)
        // Maroc has neither provinces nor cities
        register.findViewById<View>(R.id.livinginb).performClick()
        // Item 4 of livinginb is the country named Maroc in the comment above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        // The dialog shown right after the choice is remembered. The test waits until another
        // dialog replaces it before tapping the city prompt.
        val loading = ShadowAlertDialog.getLatestAlertDialog()
        Support.waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== loading }
        // a tap on the city prompt asks for the country's cities: it has none
        register.findViewById<View>(R.id.cityb).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // withoutcity becoming true shows that the app has found the country has no cities. signUp
        // then checks that the form is accepted without a city.
        Support.waitUntil { register.withoutcity }
        signUp(register)
    }

    @Test
    fun deletingTheAccountInSettingsRemovesItAndDeactivatingDisablesIt() {
        val server = Support.server()
        locate()
        // Each pass creates and logs in a fresh alice, confirms one settings action, then tries to
        // log in again. After removal the expected answer is identifiers_incorrect; after
        // disabling it is disabled_account.
        for ((choice, answer) in listOf(R.string.removeaccount to R.string.identifiers_incorrect,
                R.string.disablemyaccountb to R.string.disabled_account)) {
            val id = Support.member(server, "alice")
            Support.logIn(server, "alice", id)
            // The settings screen gets the member intent plus a notif extra of "0".
            val intent = Support.memberIntent(settingsAccount::class.java, server, "alice", id).putExtra("notif", "0")
            val account = Robolectric.buildActivity(settingsAccount::class.java, intent).setup().get()
            button(account, choice).performClick()
            // The positive button of the confirmation dialog is pressed. The test expects this to
            // start the login screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val login = Robolectric.buildActivity(LoginActivity::class.java, Support.nextScreen()).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            signIn(login, "alice", "secret1")
            val error = login.findViewById<TextView>(R.id.loger)
            Support.waitUntil { error.text.toString() == login.getString(answer) }
        }
    }

    /** The button showing that text (the form's submit button has no id). */
    /** Fills in both texts, accepts the terms, signs up and waits for the account-created answer. */
    private fun signUp(register: RegisterActivity) {
        // The two texts are filled in and the terms switch is toggled before submitting, then the
        // test polls until the account-created message is shown.
        register.findViewById<EditText>(R.id.mybiotext).setText("J'aime la mer et les longues balades.")
        register.findViewById<EditText>(R.id.hisbiotext).setText("Quelqu'un de drôle et de curieux.")
        register.findViewById<View>(R.id.switchterms).performClick()
        button(register, R.string.connect_signupl).performClick()
        Support.waitUntil {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() ==
                register.getString(R.string.accountsuccess)
        }
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case. single then
     * throws unless exactly one of the matches is a Button, so a missing or repeated button fails
     * the test.
     */
    private fun button(activity: Activity, text: Int): View {
        val views = arrayListOf<View>()
        activity.window.decorView.findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
        return views.single { it is Button }
    }
}
