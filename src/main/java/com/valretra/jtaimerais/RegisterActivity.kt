/*
 * Runs the sign-up screen: it collects account fields, gender, status, relation wish, birth date,
 * living country with province and city, origin country and two texts, checks them in a fixed
 * order and posts them through UserFunctions on a background task. Picking the living country
 * starts chargePro, whose reply fills itemsPro; closing the province dialog starts chargecities,
 * whose reply fills itemsCity, and chargecitiesnop covers countries without provinces. Loader
 * replies set withoutpro and withoutcity, which let attemptRegister accept a missing province or
 * city. Registeraccount reads the server's "er" code to pick a message or open LoginActivity.
 */
package com.valretra.jtaimerais

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import library.UserFunctions
import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    var provinceb: Button? = null
    var cityb: Button? = null
    var livinginb: ImageButton? = null
    var originb: ImageButton? = null
    var birthdayb: Button? = null
    /**
     * Date last chosen in the birthday picker. It starts as today, and the picker opens on it, so
     * a second opening starts from the earlier choice.
     */
    private lateinit var calendar: Calendar
    var lookingb: Button? = null
    lateinit var textView: TextView
    var statusb: Button? = null
    var userFunction: UserFunctions? = null
    /**
     * Drawable names looked up with getIdentifier. Index 0 is the lowercased alpha string and the
     * rest come from flags_array, so each index lines up with the same entry in countryArray. A
     * country dialog position therefore picks both the flag and the value sent to the server.
     */
    lateinit var pickerFlags: ArrayList<String>
    /**
     * Position of the chosen relation entry as a string, "0" to "2"; null until the user picks
     * one, which attemptRegister requires.
     */
    var relationres: String? = null
    /**
     * Position of the chosen status entry as a string, "0" to "3"; null until picked.
     */
    var statusres: String? = null
    /**
     * Chosen city text, or null. It is cleared whenever the living country or the province
     * changes, so a city from an earlier province cannot be sent.
     */
    var cityres: String? = null
    var prores: String? = null
    var originres: String? = null
    /**
     * One-based position of the living country in countryArray, e.g. "3" for the third entry. In
     * this class it is only checked for null before registering.
     */
    var livinginres: String? = null
    var mUsername: EditText? = null
    var mEmailView: EditText? = null
    var mybiot: EditText? = null
    var hisbiot: EditText? = null
    var mPasswordView: EditText? = null
    /**
     * Entries of the city dialog. Until a loader fills it, it holds only the prompt string, and
     * the code-1 loader branches set it to an empty array.
     */
    lateinit var itemsCity: Array<CharSequence>
    /**
     * Entries of the province dialog; only the prompt until chargePro gets a list, and empty after
     * a reply that reports no provinces.
     */
    lateinit var itemsPro: Array<CharSequence>
    var continuenopro: String? = null
    var continuenodep: String? = null
    var choosehere: String? = null
    var serverpb: String? = null
    var exception: String? = null
    var internetpb: String? = null
    var nocity: String? = null
    var noprov: String? = null
    var cancel: String? = null
    var yes: String? = null
    var ok: String? = null
    var no: String? = null
    var pleasewait: String? = null
    var pleasewaitc: String? = null
    var progressBar1: ProgressBar? = null
    var radioGroup1: RadioGroup? = null
    /**
     * Birth date as "yyyy-MM-dd" with Latin digits, set only by the date picker; attemptRegister
     * refuses to continue while it is null.
     */
    var thebirthday: String? = null
    var dataerror: String? = null
    /**
     * Language code from the launching intent. It drives the locale switch, right alignment for
     * "ar", the date display for "fr" and the path of the terms URL.
     */
    var getlangue: String? = null
    var mLatitude: String? = null
    var mLongitude: String? = null
    var switchterms: Switch? = null
    var continuenocity: String? = null
    /**
     * UpdatePro and UpdateCity act on a tap only while this is true; onCreate and each
     * living-country pick set it.
     */
    var setcountry = false
    var setcountryo = false
    lateinit var countryArray: ArrayList<String>
    /**
     * Index of the living country in countryArray and pickerFlags; the loaders and the
     * registration read the flag name at this index.
     */
    var countryid = 0
    /**
     * Index of the origin country in pickerFlags; its flag name is sent as the origin value.
     */
    var countryidorigin = 0
    /**
     * True only after a city loader replies with code 1 and no names. attemptRegister then accepts
     * a null cityres, and UpdateCity shows the all-places label instead of storing a city.
     */
    var withoutcity = false
    /**
     * True only after chargePro replies with code 1 and no names. A null prores is then accepted,
     * and UpdateCity loads cities by country alone.
     */
    var withoutpro = false

    /**
     * Wait dialog shared by the three loaders: each stores its own in onPreExecute and cancels it
     * in onPostExecute, so if two loaders overlap, the first one to finish cancels the newer
     * dialog.
     */
    private var simpleWaitDialog: ProgressDialog? = null
    /**
     * Back goes to LoginActivity through GoLogin, which also finishes this screen, instead of the
     * default pop.
     */
    override fun onBackPressed() {
        GoLogin(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent
        getlangue = extras.getStringExtra("getlangue")
        mLatitude = extras.getStringExtra("latitude")
        mLongitude = extras.getStringExtra("longitude")
        //for change the language ->>>
        val res = resources
        // Compares the full locale string with getlangue, so a value such as "fr_FR" against "fr"
        // also counts as different and applies the requested language.
        val currentLocal = res.configuration.locale.toString()
        if (currentLocal != getlangue) {
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )
        }
        // The layout is set after the configuration update, so its strings are resolved in the
        // requested language.
        setContentView(R.layout.register)
        //to hide bar ->>
        supportActionBar!!.hide()
        progressBar1 = findViewById(R.id.activityv)
        // The spinner starts hidden; the loaders show progress through dialogs instead.
        progressBar1!!.setVisibility(View.INVISIBLE)
        birthdayb = findViewById(R.id.birthdayb)
        provinceb = findViewById(R.id.provinceb)
        cityb = findViewById(R.id.cityb)
        livinginb = findViewById(R.id.livinginb)
        originb = findViewById(R.id.originb)
        mPasswordView = findViewById(R.id.TextPassword)
        mEmailView = findViewById(R.id.EmailAddress)
        mybiot = findViewById(R.id.mybiotext)
        hisbiot = findViewById(R.id.hisbiotext)
        mUsername = findViewById(R.id.TextUsername)
        radioGroup1 = findViewById(R.id.radioGroup1)
        // Arabic is right to left, so the two Latin-text fields are right-aligned to match the
        // layout.
        if (getlangue == "ar") {
            mEmailView!!.setGravity(Gravity.RIGHT)
            mPasswordView!!.setGravity(Gravity.RIGHT)
        }
        lookingb = findViewById(R.id.lookingb)
        statusb = findViewById(R.id.statusb)
        userFunction = UserFunctions()
        // Province, city and both countries start empty; the country values are given defaults
        // below.
        cityres = null
        prores = null
        livinginres = null
        originres = null
        // Messages are read once here so the dialogs and async callbacks can use them as plain
        // fields.
        continuenopro = getString(R.string.continuenoprov)
        continuenodep = getString(R.string.continuenodep)
        continuenocity = getString(R.string.nodep)
        choosehere = getString(R.string.choosehere)
        nocity = getString(R.string.nocity)
        noprov = getString(R.string.noprov)
        cancel = getString(R.string.cancel)
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        pleasewait = getString(R.string.pleasewait_title)
        pleasewaitc = getString(R.string.pleasewait_content)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        //getting array from countries list for flags
        val countries_array = res.getStringArray(R.array.countries_array)
        val flags_array = res.getStringArray(R.array.flags_array)
        countryArray = ArrayList()
        // Index 0 of the picker is mainCountry, ahead of the resource array, which shifts each
        // resource country one position down. pickerFlags gets the same extra head entry so the
        // indexes still match.
        countryArray.add(0, getString(R.string.mainCountry))
        countryArray.addAll(countries_array)
        pickerFlags = ArrayList()
        pickerFlags.add(0, getString(R.string.alpha).lowercase(Locale.getDefault()))
        pickerFlags.addAll(flags_array)
        // Prompt entries shown until the loaders return real lists.
        itemsCity = arrayOf(getString(R.string.chooseprofir))
        itemsPro = arrayOf(getString(R.string.choosecountrfir))
        calendar = Calendar.getInstance()
        switchterms = findViewById(R.id.switchterms)
        setcountry = true
        countryid = 0
        // Both countries default to the first entry, the same values that picking position 0 in
        // the dialogs would set ("1" and index 0).
        livinginres = "1"
        originres = "1"
        // Looks up the flag drawable by name, e.g. the lowercased alpha string for index 0.
        livinginb!!.setImageResource(
            res.getIdentifier(
                pickerFlags[countryid],
                "drawable",
                packageName
            )
        )
        setcountryo = true
        countryidorigin = 0
        // Uses countryid, which is 0 here just like countryidorigin, so the origin button starts
        // with the same flag.
        originb!!.setImageResource(
            res.getIdentifier(
                pickerFlags[countryid],
                "drawable",
                packageName
            )
        )
        // Starts loading the provinces of the default country at once, so the province dialog has
        // entries before the user changes country.
        chargePro().execute(pickerFlags[countryid])
    }

    /**
     * Opens the terms page in a browser: the host comes from the inURL string, and the path is the
     * language code followed by "termsofuse".
     */
    fun TermsClick(view: View?) {
        val i = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "https://www." + getString(R.string.inURL) + "/" + getlangue + "/termsofuse"
            )
        )
        startActivity(i)
    }

    /**
     * Lets the user pick the country they live in, shows its flag and reloads its provinces.
     */
    fun UpdateLivingin(v: View?) {

        // Builds the dialog list from countryArray, so position which matches pickerFlags[which].
        val itemsArray: Array<CharSequence> = countryArray.toTypedArray<CharSequence>()

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.countryres))
            .setNegativeButton(
                cancel
            ) { dialog, which -> }.setSingleChoiceItems(
                itemsArray, -1
            ) { dialog, which ->
                livinginres = (which + 1).toString()
                // Example: tapping the third entry gives which = 2, livinginres "3", countryid 2
                // and the flag pickerFlags[2].
                countryid = which
                setcountry = true
                livinginb!!.setImageResource(
                    resources.getIdentifier(
                        pickerFlags[which], "drawable", packageName
                    )
                )
                // The province load starts in the background; its onPostExecute later resets the
                // province and city controls again on the main thread.
                chargePro().execute(pickerFlags[which])
                dialog.dismiss()
                // Province and city are cleared at once, so a choice that belongs to the previous
                // country cannot be submitted while the new list is loading.
                cityres = null
                prores = null
                itemsCity = arrayOf(getString(R.string.chooseprofir))
                itemsPro = arrayOf(getString(R.string.choosecountrfir))
            }.create()

        dialog.show()
    }

    /**
     * Sets the origin country and flag the same way as UpdateLivingin, but loads no provinces and
     * leaves the province and city untouched.
     */
    fun UpdateOrigin(v: View?) {

        val itemsArray: Array<CharSequence> = countryArray.toTypedArray<CharSequence>()

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.countryTitle))

            .setNegativeButton(
                cancel
            ) { dialog, which -> }.setSingleChoiceItems(
                itemsArray, -1
            ) { dialog, which ->
                originres = (which + 1).toString()
                // Example: the first entry gives which = 0, originres "1" and pickerFlags[0] as
                // the origin value sent to the server.
                countryidorigin = which
                setcountryo = true
                originb!!.setImageResource(R.drawable.connected)
                originb!!.setImageResource(
                    resources.getIdentifier(
                        pickerFlags[which], "drawable", packageName
                    )
                )
                dialog.dismiss()
            }.create()

        dialog.show()
    }

    /**
     * Shows itemsPro as a single-choice list. A tap stores the province and resets the city; the
     * dismiss listener then loads the matching cities.
     */
    fun UpdatePro(view: View?) {

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.livinginpTitle)).setNegativeButton(
                cancel
            ) { dialog, which -> }.setSingleChoiceItems(
                itemsPro, -1
            ) { dialog, which ->
                if (setcountry) {
                    // For a country flagged without provinces, no province is kept and the button
                    // shows a dash.
                    if (withoutpro) {
                        prores = null
                        provinceb!!.text = "-"
                    } else {
                        prores = itemsPro[which].toString()
                        provinceb!!.text = "$prores"
                    }
                    // A new province makes any chosen city invalid, and the city list goes back to
                    // its prompt until chargecities returns.
                    cityres = null
                    itemsCity = arrayOf(getString(R.string.chooseprofir))
                }
                dialog.dismiss()
            }.create()
        dialog.show()
        // The listener runs on every dismissal, including Cancel, so an earlier province still in
        // prores makes its cities load again.
        dialog.setOnDismissListener {
            // load the cities of the chosen province
            if (prores != null && prores !== "") {
                // The country goes out as its flag name from pickerFlags, and the province as the
                // text of the chosen entry.
                chargecities().execute(pickerFlags[countryid], prores)
            }
        }
    }

    /**
     * Shows itemsCity. A tap either starts a load by country, marks the city as all places, or
     * stores the tapped city, depending on withoutpro and withoutcity.
     */
    fun UpdateCity(view: View?) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.livingincTitle)).setNegativeButton(
            cancel
        ) { dialog, which -> }.setSingleChoiceItems(
            itemsCity, -1
        ) { dialog, which ->
            if (setcountry) {
                // When the country has no provinces, a tap on the prompt loads the cities by country
                // alone; the prompt itself is not kept as the city.
                if (withoutpro && itemsCity.firstOrNull() == getString(R.string.chooseprofir)) {
                    chargecitiesnop().execute(pickerFlags[countryid])
                } else if (withoutcity) {
                    cityres = null
                    cityb!!.setText(getString(R.string.allplaces))
                } else {
                    // The stored city is the text of the tapped entry, the same text that appears
                    // on the button.
                    cityres = itemsCity[which].toString()
                    cityb!!.setText(itemsCity[which].toString())
                }
            }
            // The dialog closes in each branch; after a load by country, the new list appears the
            // next time the dialog is opened.
            dialog.dismiss()
        }.create().show()
    }

    /**
     * Stores the position of the tapped status, e.g. "2" for divorced, and shows its label on the
     * button.
     */
    fun UpdateStatus(view: View?) {
        val listItems = arrayOf(
            getString(R.string.single), getString(R.string.engaged),
            getString(R.string.divorced), getString(R.string.complicated)
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.actualstatus))
            .setSingleChoiceItems(listItems, -1) { dialog, which ->
                statusres = which.toString()
                statusb!!.setText(listItems[which])
                dialog.dismiss()
            }
            .create().show()
    }

    /**
     * The dialog lists listItems but the button shows the listItemsh label at the same position;
     * relationres stores that position, e.g. "1" for friendship.
     */
    fun UpdateRel(view: View?) {
        val listItems = arrayOf(
            getString(R.string.seriousrel),
            getString(R.string.friendship), getString(R.string.hotrel)
        )
        val listItemsh = arrayOf(
            getString(R.string.seroussh),
            getString(R.string.friendsh), getString(R.string.ephemesh)
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.lookingfor))
            .setSingleChoiceItems(listItems, -1) { dialog, which ->
                relationres = which.toString()
                lookingb!!.setText(listItemsh[which])
                dialog.dismiss()
            }
            .create().show()
    }

    fun UpdateBirth(view: View?) {
        // To show current date in the datepicker
        val d: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                // The picked date is kept in calendar so the next opening starts on it.
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                // The label and thebirthday are both refreshed from calendar after each pick.
                UpdateDateLabel()
            }

            private fun UpdateDateLabel() {
                var myFormat: String
                var toFormat = "yyyy-MM-dd"
                if (getlangue == "fr") {
                    myFormat = "dd-MM-yyyy"
                } else {
                    myFormat = "yyyy-MM-dd"
                }
                // French users see "dd-MM-yyyy" and all others "yyyy-MM-dd". thebirthday, the
                // string sent to the server, is always "yyyy-MM-dd" in Latin digits.
                val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
                birthdayb!!.setText(sdf.format(calendar.time))
                if (getlangue != "fr") {
                    toFormat = myFormat
                }
                thebirthday = SimpleDateFormat(toFormat, Locale.US).format(calendar.time)
            }
        }
        // The picker opens on calendar's date, which is today the first time.
        val t =
            DatePickerDialog(
                this,
                d,
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            )

        // the latest selectable date lies 18 years back
        val pastYear = Calendar.getInstance()
        // Counted from today, so reopening the picker after a choice keeps the same limit.
        pastYear.add(Calendar.YEAR, -18)
        // Example: today minus 18 years is the last selectable day, so a user can only pick a
        // birth date at least 18 years back.
        t.datePicker.maxDate = pastYear.timeInMillis

        // Show DatePicker
        t.show()
    }

    /**
     * Button handler that hands over to attemptRegister.
     */
    fun Register(v: View?) {
        attemptRegister()
    }

    /*Before the registration on the server we should verify the information's gender, username, email, password
    * Like @ within the email box or 5>char using in the password
     */
    fun attemptRegister() {

        // Store values at the time of the registration attempt.
        val email = mEmailView!!.text.toString()
        // All field values are read once, so the checks below all see the same snapshot.
        val password = mPasswordView!!.text.toString()
        val username = mUsername!!.text.toString()
        val mybiot = this.mybiot!!.text.toString()
        val hisbiot = this.hisbiot!!.text.toString()
        var cancel = false
        // Only text-field failures set focusView; the picker checks leave it null, so nothing
        // takes focus for them.
        var focusView: View? = null

        // The email must match isEmailValid; an empty field fails the first test.
        if (TextUtils.isEmpty(email) || email.length <= 0 || !isEmailValid(email)) {
            focusView = mEmailView
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.emailpasbon))
                .create().show()
        } else if (username.length <= 5 || isNameInvalid(username)) {
            focusView = mUsername
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.identifiers_incorrect)
                            + " " + getString(R.string.min5) + " " + getString(
                        R.string.prohibitchars
                    )
                )
                .create().show()
        } // Check for a valid password.
        else if (TextUtils.isEmpty(password) || password.length <= 5 || !isPasswordValid(password)) {
            focusView = mPasswordView
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.identifiers_incorrect)
                            + " " + getString(R.string.min5)
                )
                .create().show()
        } else if (radioGroup1!!.getCheckedRadioButtonId() == -1) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.sexTitle) + "]"
                )
                .create().show()
        } else if (statusres == null || TextUtils.isEmpty(statusres)) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.actualstatus) + "]"
                )
                .create().show()
        } else if (relationres == null) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.lookingfor) + "]"
                )
                .create().show()
        } else if (livinginres == null) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.countryres) + "]"
                )
                .create().show()
        } else if (prores == null && !withoutpro) {
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.livinginpTitle) + "]"
                )
                .create().show()
            cancel = true
        } else if (cityres == null && !withoutcity) {
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.livingincTitle) + "]"
                )
                .create().show()
            cancel = true
        } else if (originres == null) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.countryTitle) + "]"
                )
                .create().show()
        } else if (thebirthday == null) {
            AlertDialog.Builder(this)
                .setMessage(
                    getString(R.string.selectyour) + " [" +
                            getString(R.string.birthTitle) + "]"
                )
                .create().show()
            cancel = true
        } else if (mybiot.length <= 20) {
            focusView = this.mybiot
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.descerror))
                .create().show()
        } else if (hisbiot.length <= 20) {
            focusView = this.hisbiot
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.partnererror))
                .create().show()
        } else if (!switchterms!!.isChecked) {
            cancel = true
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.terms))
                .create().show()
        }
        // Because the checks form one else-if chain, only the first failure shows a dialog, and
        // the user fixes fields one at a time.
        if (cancel) {
            // There was an error; don't register and focus the form field with an error, if any.
            focusView?.requestFocus()
        } else {
            // The keyboard is hidden before the wait dialog of Registeraccount appears.
            hideSoftKeyboard(this)
            // Kick off the background registration task.
            Registeraccount().execute()
        }
    }

    /*
    Returns true when the name contains characters other than letters and digits
     */
    private fun isNameInvalid(nameuser: String): Boolean {
        // The pattern is anchored and allows zero characters, so an empty name is not invalid
        // here; the length check before it rejects it.
        val ps = "^[a-zA-Z0-9]*$"
        return !nameuser.matches(ps.toRegex())
    }

    private fun isEmailValid(email: String): Boolean {
        // The top-level domain must be at least 2 letters. The pattern is case-insensitive, which
        // lets lowercase domains match [A-Z].
        val regExpn = ("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$")
        val pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        // matches() tests the whole string, not a part of it.
        return matcher.matches()
    }

    /*
    Function to hide keyboard after the click on register
     */
    fun hideSoftKeyboard(activity: Activity) {
        // With no focused view there is no window token, so nothing is hidden.
        if (activity.currentFocus != null) {
            val inputMethodManager = activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        // More than 4 characters, i.e. 5 or more.
        return password.length > 4
    }

    fun GoLogin(v: View?) {
        val intent = Intent(applicationContext, LoginActivity::class.java)
        // CLEAR_TOP removes the activities above an existing LoginActivity in the task; finish
        // also closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Loads the provinces of the given country, retrying until the server gives a final answer.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class chargePro : AsyncTask<String?, Void?, ArrayList<String>?>() {
        /**
         * Index 0 of each reply is a numeric status code; any further entries are province names.
         */
        override fun doInBackground(vararg params: String?): ArrayList<String>? {
            synchronized(this) {
                var places: ArrayList<String>? = null
                // Makes up to userFunction.aessayer requests. Codes 2, 500, 600 and 1 stop the
                // loop; any other code waits one second and asks again. If no reply stops it, the
                // last reply is returned.
                for (i in 0 until userFunction!!.aessayer) {
                    places = userFunction!!.getProvince(params[0])
                    val code = places!![0]
                        .toInt()
                    if (code == 2 || code == 500 || code == 600 || code == 1) break else SystemClock.sleep(
                        1000
                    )
                }
                return places
            }
        }

        // while the process start that we set the dialog
        override fun onPreExecute() {
            // Shows the wait dialog on the main thread before the background request starts; it is
            // stored in simpleWaitDialog.
            simpleWaitDialog = ProgressDialog.show(
                this@RegisterActivity, pleasewait,
                pleasewaitc
            )
        }

        // this method will be called when the process will end
        // we can dismiss the dialog when the process finish
        override fun onPostExecute(places: ArrayList<String>?) {
            val builderAlert: AlertDialog.Builder
            // The province and city are reset before the reply is read, so earlier values never
            // survive a reload.
            prores = null
            provinceb!!.setText(choosehere)
            cityb!!.setText(choosehere)
            itemsCity = arrayOf(getString(R.string.chooseprofir))
            cityres = null
            val code = places!![0].toInt()
            // More than one entry means a list: the code at index 0 is dropped, e.g. ["2","A","B"]
            // gives the entries ["A","B"].
            if (places.size > 1) {
                places.removeAt(0)
                withoutpro = false
                itemsPro = places.toTypedArray<CharSequence>()
                simpleWaitDialog?.cancel()
            } else {
                builderAlert = AlertDialog.Builder(this@RegisterActivity)
                builderAlert.setIcon(R.drawable.next)
                // Code 1 with no names means the country has no provinces: withoutpro is set, the
                // list is emptied and the user is told they can go on without one.
                if (code == 1) {
                    withoutpro = true
                    prores = null
                    provinceb!!.text = noprov
                    itemsPro = arrayOf<CharSequence>()
                    builderAlert.setTitle(noprov)
                    builderAlert.setMessage(continuenopro)
                } else if (code == 100) {
                    withoutpro = false
                    builderAlert.setTitle("Error")
                    builderAlert.setMessage(serverpb)
                } else if (code == 500) {
                    withoutpro = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(exception)
                } else {
                    withoutpro = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(internetpb)
                }
                // Both buttons only close the alert.
                builderAlert.setPositiveButton(ok) { dialog: DialogInterface?, id: Int -> }
                builderAlert.setNegativeButton(cancel) { dialog: DialogInterface?, id: Int -> }
                builderAlert.create()
                builderAlert.show()
                // The wait dialog is cancelled in both branches, after the alert is shown.
                simpleWaitDialog?.cancel()
            }
        }
    }

    /**
     * Loads the cities of the given country and province, retrying until the server gives a final answer.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class chargecities : AsyncTask<String?, Void?, ArrayList<String>?>() {
        override fun doInBackground(vararg params: String?): ArrayList<String>? {
            synchronized(this) {
                var places: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    // Sends the country flag name and the province, with an empty third value.
                    places = userFunction!!.getCities(params[0], params[1], "")
                    val code = places!![0]
                        .toInt()
                    if (code == 2 || code == 500 || code == 600 || code == 1) break else SystemClock.sleep(
                        1000
                    )
                }
                return places
            }
        }

        // while the process start that we set the dialog
        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(
                this@RegisterActivity, pleasewait,
                pleasewaitc
            )
        }

        // this method will be called when the process will end
        // we can dismiss the dialog when the process finish
        override fun onPostExecute(places: ArrayList<String>?) {
            val code = places!![0].toInt()
            val builderAlert: AlertDialog.Builder
            // A list replaces itemsCity and resets the city choice and label, so the user must
            // pick again from the new list.
            if (places.size > 1) {
                places.removeAt(0)
                withoutcity = false
                cityres = null
                cityb!!.text = choosehere
                itemsCity = places.toTypedArray<CharSequence>()
                simpleWaitDialog?.cancel()
            } else {
                builderAlert = AlertDialog.Builder(this@RegisterActivity)
                builderAlert.setIcon(R.drawable.next)
                // Code 1 with no names means the province has no cities: withoutcity is set so
                // registration can go ahead without one.
                if (code == 1) {
                    withoutcity = true
                    cityres = null
                    cityb!!.text = nocity
                    itemsCity = arrayOf<CharSequence>()
                    builderAlert.setTitle(nocity)
                    builderAlert.setMessage(continuenocity)
                } else if (code == 100) {
                    withoutcity = false
                    builderAlert.setTitle("Error")
                    builderAlert.setMessage(serverpb)
                } else if (code == 500) {
                    withoutcity = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(exception)
                } else {
                    withoutcity = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(internetpb)
                }
                builderAlert.setPositiveButton(ok) { dialog: DialogInterface?, id: Int -> }
                builderAlert.setNegativeButton(cancel) { dialog: DialogInterface?, id: Int -> }
                builderAlert.create()
                builderAlert.show()
                simpleWaitDialog?.cancel()
            }
        }
    }

    // ----  Progress Background task if no province try find city ------------ //
    @SuppressLint("StaticFieldLeak")
    private inner class chargecitiesnop : AsyncTask<String?, Void?, ArrayList<String>?>() {
        /**
         * Passes the country's flag name, as the other two loaders do, with an empty province.
         */
        override fun doInBackground(vararg params: String?): ArrayList<String>? {
            synchronized(this) {
                var places: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    // The province is sent empty, so the cities are asked for by country alone.
                    places = userFunction!!.getCities(params[0], "", "")
                    val code = places!![0]
                        .toInt()
                    if (code == 2 || code == 500 || code == 600 || code == 1) break else SystemClock.sleep(
                        1000
                    )
                }
                return places
            }
        }

        // while the process start that we set the dialog
        override fun onPreExecute() {
            // This wait dialog uses a fixed English title instead of the pleasewait string.
            simpleWaitDialog = ProgressDialog.show(
                this@RegisterActivity, "search progress",
                pleasewaitc
            )
        }

        // this method will be called when the process will end
        // we can dismiss the dialog when the process finish
        override fun onPostExecute(places: ArrayList<String>?) {
            // Unlike chargecities, a list reply here does not clear cityres or the button label,
            // because this runs from inside UpdateCity after a tap on the city prompt.
            val code = places!![0].toInt()
            val builderAlert: AlertDialog.Builder
            // The list fills itemsCity, which UpdateCity shows the next time it is opened.
            if (places.size > 1) {
                places.removeAt(0)
                withoutcity = false
                itemsCity = places.toTypedArray<CharSequence>()
                simpleWaitDialog?.cancel()
            } else {
                builderAlert = AlertDialog.Builder(this@RegisterActivity)
                builderAlert.setIcon(R.drawable.next)
                // Code 1 marks the country as having no cities; unlike chargecities, the button
                // returns to the choose-here label and the alert has no title.
                if (code == 1) {
                    withoutcity = true
                    cityres = null
                    itemsCity = arrayOf<CharSequence>()
                    cityb!!.text = choosehere
                    builderAlert.setMessage(nocity)
                } else if (code == 100) {
                    withoutcity = false
                    builderAlert.setTitle("Error")
                    // Code 100 here shows the data-error message instead of the server-problem
                    // message.
                    builderAlert.setMessage(dataerror)
                } else if (code == 500) {
                    withoutcity = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(exception)
                } else {
                    withoutcity = false
                    builderAlert.setTitle("INTERNET")
                    builderAlert.setMessage(internetpb)
                }
                builderAlert.setPositiveButton(ok) { dialog: DialogInterface?, id: Int -> }
                builderAlert.setNegativeButton(cancel) { dialog: DialogInterface?, id: Int -> }
                builderAlert.create()
                builderAlert.show()
                simpleWaitDialog?.cancel()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class Registeraccount : AsyncTask<String?, Void?, JSONObject>() {
        /**
         * This task keeps its own dialog, apart from the shared simpleWaitDialog.
         */
        private var progDailog: ProgressDialog? = null

        override fun onPreExecute() {
            // An indeterminate dialog with only the please-wait text.
            progDailog = ProgressDialog.show(
                this@RegisterActivity, "", getString(R.string.pleasewait_content), true
            );
        }

        /**
         * Calls sendregister once and hands its JSON reply to onPostExecute.
         */
        override fun doInBackground(vararg params: String?): JSONObject {
            // The device's ANDROID_ID is sent along with the form.
            val android_id = Settings.Secure.getString(
                applicationContext.contentResolver, Settings.Secure.ANDROID_ID
            )

            // get selected radio button from radioGroup
            val selectedId = radioGroup1!!.checkedRadioButtonId

            // find the radiobutton by returned id
            val radioButton = radioGroup1!!.findViewById<View>(selectedId)
            // Gender is the position of the checked button among the group's children, plus one:
            // the second child gives "2".
            val Gen = radioGroup1!!.indexOfChild(radioButton)
            // Both countries are sent as flag names from pickerFlags (origin first, then living),
            // not as the numeric livinginres and originres.
            return userFunction!!.sendregister(
                android_id, thebirthday,
                prores, cityres, relationres, mEmailView!!.text.toString(),
                mybiot!!.text.toString(), hisbiot!!.text.toString(),
                pickerFlags[countryidorigin], pickerFlags[countryid], statusres,
                mUsername!!.text.toString(), (Gen + 1).toString(), mPasswordView!!.text.toString()
            )

        }

        override fun onPostExecute(json: JSONObject) {
            // The wait dialog is closed before any outcome is shown.
            progDailog!!.dismiss() // dismiss dialog
            try {
                // getString throws JSONException when "er" is missing, which the last catch turns
                // into the generic message.
                if (json.getString("er") != null) {
                    val res = json.getString("er")
                    // Code 1 means the account was created; OK opens LoginActivity with the
                    // entered username and password, plus the fixed extras "100" and "0".
                    if (res.toInt() == 1) {
                        val builderAlert = AlertDialog.Builder(this@RegisterActivity)
                        builderAlert.setIcon(R.drawable.helpassistance)
                        builderAlert.setTitle(getString(R.string.done))
                        builderAlert.setMessage(getString(R.string.accountsuccess))
                        builderAlert.setPositiveButton(
                            ok
                        ) { dialog, which ->
                            val i = Intent(applicationContext, LoginActivity::class.java)
                            i.putExtra("itemsel", "100")
                            i.putExtra("mIsPremium", "0")
                            i.putExtra("username", mUsername!!.text.toString())
                            i.putExtra("password", mPasswordView!!.text.toString())
                            startActivity(i)
                        }
                        builderAlert.show()
                    } else if (res.toInt() == 8 || res.toInt() == 9 || res.toInt() == 77
                        || res.toInt() == 5 || res.toInt() == 18 || res.toInt() == 12
                    ) {
                        // Known refusals each get their own text: 77 invalid identifiers, 8
                        // username taken, 9 email taken, 12 and 18 description error, 5 server
                        // problem.
                        val builderAlert = AlertDialog.Builder(this@RegisterActivity)
                        builderAlert.setIcon(R.drawable.helpassistance)
                        if (res.toInt() == 77) {
                            builderAlert.setMessage(
                                getString(R.string.identifiers_incorrect)
                                        + " " + getString(R.string.min5)
                            )
                        } else if (res.toInt() == 8) {
                            builderAlert.setMessage(getString(R.string.usernameexists))
                        } else if (res.toInt() == 9) {
                            builderAlert.setMessage(getString(R.string.emailexists))
                        } else if (res.toInt() == 12) {
                            builderAlert.setMessage(getString(R.string.descerror))
                        } else if (res.toInt() == 18) {
                            builderAlert.setMessage(getString(R.string.descerror))
                        } else if (res.toInt() == 5) {
                            builderAlert.setMessage(getString(R.string.serverpb))
                        }
                        builderAlert.setPositiveButton(
                            ok
                        ) { dialog, which ->
                        }
                        builderAlert.show()
                    } else {
                        // Any other code is shown as the generic exception message under an
                        // INTERNET title.
                        val builderAlert = AlertDialog.Builder(this@RegisterActivity)

                        builderAlert.setIcon(R.drawable.helpassistance)
                        builderAlert.setTitle("INTERNET")
                        builderAlert.setMessage(exception)
                        builderAlert.setPositiveButton(
                            ok
                        ) { dialog, which ->
                        }
                        builderAlert.show()
                    }
                }
            } catch (e: NullPointerException) {
                // A null failure while reading the reply is shown as the generic exception
                // message.
                val builderAlert = AlertDialog.Builder(this@RegisterActivity)

                builderAlert.setIcon(R.drawable.helpassistance)
                builderAlert.setMessage(exception)
                builderAlert.setPositiveButton(
                    ok
                ) { dialog, which ->
                }
                builderAlert.show()
            } catch (e: JSONException) {
                // A reply without a readable "er" field is shown the same way.
                val builderAlert = AlertDialog.Builder(this@RegisterActivity)

                builderAlert.setIcon(R.drawable.helpassistance)
                builderAlert.setMessage(exception)
                builderAlert.setPositiveButton(
                    ok
                ) { dialog, which ->
                }
                builderAlert.show()
            }
        }
    }
}
