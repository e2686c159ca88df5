/*
 * Lets the signed-in user edit the criteria that filter who they see: six on/off switches, an age
 * range and a list of countries, each saved to the server through UserFunctions. onCreate reads
 * the user row and language from DatabaseHandler, builds the views, attaches the switch listeners
 * and then runs GetInfo, whose reply sets the switches, the age bar and the flag row. Every later
 * change goes through updateCriteria with one key and one value, one request per change, each
 * behind a modal progress dialog. The remaining click handlers and the openmyprof, opensearch and
 * openinbox tasks fetch data with retries and move to other screens, passing identity, language
 * and premium values as Intent extras.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.io.IOException
import java.util.Locale
import library.DatabaseHandler
import library.ISNSocket
import library.UserFunctions
import org.json.JSONException
import org.json.JSONObject

/**
 * The suppressions cover the shadowed mIsPremium inside openinbox and the use of AsyncTask,
 * ProgressDialog and Locale APIs.
 */
@Suppress("NAME_SHADOWING", "DEPRECATION")
class settingsPrivacy : Activity() {

    protected var thetitle: TextView? = null
    /**
     * Selected age bounds; they start at 0, are set by the bar's touch listener or by GetInfo, and
     * are sent together by SaveAges.
     */
    var agemin: Int? = 0
    var agemax: Int? = 0
    /**
     * Row from DatabaseHandler.userDetails; onCreate reads positions 1, 2 and 3 as uid, iduser and
     * the language code.
     */
    private var user: Array<String>? = null
    var userFunctions: UserFunctions? = null
    /**
     * Passed as a string extra to the other screens; onCreate replaces it with the incoming extra,
     * or with "1" when the Intent has none.
     */
    var mIsPremium = "0"
    var uid: String? = null
    var username: String? = null
    var iduser: String? = null
    var ageminc: TextView? = null
    var agemaxc: TextView? = null
    var lang: String? = null
    var getlangue: String? = null
    var noti: String? = null
    var switchengaged: Switch? = null
    var switchmen: Switch? = null
    var switchwomen: Switch? = null
    var switchshort: Switch? = null
    var switchindex: Switch? = null
    var switchphoto: Switch? = null
    var resetcount: Button? = null
    /**
     * Star-separated country list as GetInfo receives it under "sc"; it is set to empty before
     * parsing, so it stays empty when the reply's "er" is not 1.
     */
    lateinit var selectedcounti: String
    /**
     * Filled by GetInfo; any value above 0 turns the matching switch on, and the two age values
     * move the bar only when positive.
     */
    var engagedsettingsi: Int? = null
    var mensettingsi: Int? = null
    var womensettingsi: Int? = null
    var shortsettingsi: Int? = null
    var indexsettingsi: Int? = null
    var photosettingsi: Int? = null
    var agesettingsmin: Int? = null
    var agesettingsmax: Int? = null
    var engagedsettingst: String? = null
    var mensettingst: String? = null
    var womensettingst: String? = null
    var shortsettingst: String? = null
    var indexsettingst: String? = null
    var photosettingst: String? = null
    var agesettingst: String? = null
    var countriesettingst: String? = null
    var engagedsettingsv: TextView? = null
    var mensettingsv: TextView? = null
    var womensettingsv: TextView? = null
    var shortsettingsv: TextView? = null
    var indexsettingsv: TextView? = null
    var photosettingsv: TextView? = null
    var agesettingsv: TextView? = null
    var countriesettingsv: TextView? = null
    /**
     * Range bar created in code over 18 to 85 and added into the age layout; its bounds match the
     * starting text of the two age labels.
     */
    lateinit var seekbarView: RangeSeekBar<Int>
    var countriescont: TableLayout? = null
    var progressBar1: ProgressBar? = null
    var ok: String? = null
    var livingin: Button? = null
    var dbHandler: DatabaseHandler? = null
    var dataerror: String? = null
    var exception: String? = null
    var notertitle: String? = null
    var noterinfo: String? = null
    var noterb1: String? = null
    var noterb2: String? = null
    var noterb3: String? = null
    var rateustitle: String? = null
    var rateus: String? = null
    var disablemyaccount: String? = null
    var disablemyaccountb: String? = null
    var deactivateinfo: String? = null
    var serverpb: String? = null
    var internetpb: String? = null
    var no: String? = null
    var yes: String? = null
    var passwordinfo: String? = null
    var cancel: String? = null
    var emptyfolder: String? = null
    var notiftitle: String? = null
    /**
     * Dialog entries: a leading main-country entry followed by countries_array, so dialog position
     * n lines up with pickerFlags position n.
     */
    lateinit var countryArray: ArrayList<String>
    /**
     * Lower-case drawable names, with the lowercased alpha string at position 0 to stay aligned
     * with countryArray; UpdateCountries and GetInfo look up flag images by these names.
     */
    lateinit var pickerFlags: ArrayList<String>
    /**
     * Positions in countryArray and pickerFlags chosen so far, in pick order; GetInfo adds the
     * position of each loaded flag, or -1 when the lowercased name is not in pickerFlags.
     */
    lateinit var selectedcountt: ArrayList<Int>
    var pleasewaitc: String? = null

    /**
     * Back returns to settings with the notification, username, language and premium extras, then
     * finishes this screen.
     */
    override fun onBackPressed() {
        val iv = Intent(applicationContext, settings::class.java)
        iv.putExtra("notif", "" + noti)
        iv.putExtra("username", username + "")
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("mIsPremium", "" + mIsPremium)
        startActivity(iv)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHandler = DatabaseHandler(applicationContext)
        user = dbHandler!!.userDetails
        uid = user!![1]
        iduser = user!![2]
        getlangue = user!![3]
        // The stored language is compared with the current locale string; on a mismatch the
        // default locale and the base context resources are switched before setContentView, so the
        // layout and the getString calls below come out in that language.
        val oldlang =  resources.configuration.locale.toString()
        if(oldlang != getlangue) {
            val myLocale = Locale(getlangue)
            Locale.setDefault(myLocale)
            val config = Configuration()
            config.locale = myLocale
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }

        setContentView(R.layout.settings_privacy)
        progressBar1 = findViewById<ProgressBar>(R.id.activityv)
        // Stays hidden until a click handler or a navigation task shows it.
        progressBar1!!.visibility = View.INVISIBLE
        thetitle = findViewById<TextView>(R.id.thetitle)
        resetcount = findViewById<Button>(R.id.resetcount)
        thetitle!!.text = getString(R.string.privacysettings)

        switchengaged = findViewById<Switch>(R.id.switchengaged)
        switchmen = findViewById<Switch>(R.id.switchmen)
        switchwomen = findViewById<Switch>(R.id.switchwomen)
        switchshort = findViewById<Switch>(R.id.switchshort)
        switchindex = findViewById<Switch>(R.id.switchindex)
        switchphoto = findViewById<Switch>(R.id.switchphoto)
        countriescont = findViewById<TableLayout>(R.id.countriescont)

        engagedsettingsv = findViewById<TextView>(R.id.engagedsettings)
        mensettingsv = findViewById<TextView>(R.id.mensettings)
        womensettingsv = findViewById<TextView>(R.id.womensettings)
        shortsettingsv = findViewById<TextView>(R.id.shortsettings)
        indexsettingsv = findViewById<TextView>(R.id.indexsettings)
        photosettingsv = findViewById<TextView>(R.id.photosettings)
        agesettingsv = findViewById<TextView>(R.id.agesettings)
        countriesettingsv = findViewById<TextView>(R.id.countriesettings)

        engagedsettingst = getString(R.string.engagedsettings)
        mensettingst = getString(R.string.mensettings)
        womensettingst = getString(R.string.womensettings)
        shortsettingst = getString(R.string.shortsettings)
        indexsettingst = getString(R.string.indexsettings)
        photosettingst = getString(R.string.photosettings)
        agesettingst = getString(R.string.agesettings)
        countriesettingst = getString(R.string.countriesettings)

        val intent = intent
        noti = intent.getStringExtra("notif")
        username = intent.getStringExtra("username")
        // An extra that is present but null still becomes the text "null" through the string
        // concatenation; only an absent extra gives "1".
        if(intent.hasExtra("mIsPremium")) {
            mIsPremium = "" + intent.getStringExtra("mIsPremium")
        }else{
            mIsPremium = "1"
        }
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        cancel = getString(R.string.cancel)
        emptyfolder = getString(R.string.emptyfolder)

        ageminc = findViewById<TextView>(R.id.ageminc)
        agemaxc = findViewById<TextView>(R.id.agemaxc)
        agemin = 0
        agemax = 0
        // Labels start at the bar's full range while agemin and agemax stay 0 until the bar is
        // touched or GetInfo loads stored values.
        ageminc!!.text = "18"
        agemaxc!!.text = "85"

        var countries:Array<out String> = resources.getStringArray(R.array.countries_array)
        var flags:Array<out String> = resources.getStringArray(R.array.flags_array)

        countryArray = ArrayList<String>()
        countryArray.add(0, getString(R.string.mainCountry))
        countryArray.addAll(countries)

        pickerFlags = ArrayList<String>()
        // Lowercased so the entry matches the lower-case style of the other flag names.
        pickerFlags.add(0, getString(R.string.alpha).toLowerCase())
        pickerFlags.addAll(flags)

        seekbarView = RangeSeekBar<Int>(18, 85, baseContext)
        // Runs on each touch event and copies the bar's selected bounds into the labels and into
        // agemin and agemax; returning false leaves the event to the bar's own handling, so
        // dragging still moves the thumbs.
        seekbarView.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                ageminc!!.text = seekbarView.getSelectedMinValue().toString()
                agemaxc!!.text = seekbarView.getSelectedMaxValue().toString()
                agemin = seekbarView.getSelectedMinValue()
                agemax = seekbarView.getSelectedMaxValue()
                return false
            }
        })
        // The cast expects the age view in settings_privacy to be a RelativeLayout.
        val boundsLayout = findViewById<View>(R.id.age) as RelativeLayout
        boundsLayout.addView(seekbarView)

        userFunctions = UserFunctions()

        selectedcountt = ArrayList()

        //Switch engaged
        if (switchengaged != null) {
            // Each switch sends its own key with "1" when turned on and "0" when turned off;
            // because the listeners are attached before GetInfo runs, a stored on value set by
            // GetInfo through isChecked also fires this listener and sends that "1" back.
            switchengaged!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("marie", "1")
                    } else {
                        updateCriteria().execute("marie", "0")
                    }
                }
            })
        }

        //Switch men
        if (switchmen != null) {
            switchmen!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("homme", "1")
                    } else {
                        updateCriteria().execute("homme", "0")
                    }
                }
            })
        }

        //Switch women
        if (switchwomen != null) {
            switchwomen!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("femme", "1")
                    } else {
                        updateCriteria().execute("femme", "0")
                    }
                }
            })
        }

        //Switch short
        if (switchshort != null) {
            switchshort!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("ephemere", "1")
                    } else {
                        updateCriteria().execute("ephemere", "0")
                    }
                }
            })
        }

        //Switch index
        if (switchindex != null) {
            switchindex!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("indiceexig", "1")
                    } else {
                        updateCriteria().execute("indiceexig", "0")
                    }
                }
            })
        }

        //Switch photo
        if (switchphoto != null) {
            switchphoto!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        updateCriteria().execute("photo", "1")
                    } else {
                        updateCriteria().execute("photo", "0")
                    }
                }
            })
        }


        // get criterias
        GetInfo().execute()

        // sockets
        val scket = ISNSocket()
        scket.setPage("privacy")
        // GetInfo runs on a background thread, so the socket starts without waiting for the
        // criteria to load.
        scket.start(getApplicationContext(), iduser, uid)

    }

    /**
     * Sends both bounds under one key as min*max, so 25 and 40 give "25*40"; if neither the bar
     * nor GetInfo set them, "0*0" is sent.
     */
    fun SaveAges(v: View) {

        // update
        updateCriteria().execute("agemin", "" + agemin + "*" + agemax)

    }

    /**
     * Clears the chosen positions, replaces the flag row with one row holding the countriesnote
     * text, hides the reset button and sends "*" for the "pays" key.
     */
    fun ResetCountries(v: View) {

        selectedcountt = ArrayList<Int>()

        countriescont!!.removeAllViews()
        val row = TableRow(this@settingsPrivacy)
        countriescont!!.addView(row)
        // The gray background is overwritten by the transparent one two lines later, so the row
        // ends transparent.
        row.setBackgroundColor(Color.GRAY)
        row.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.setBackgroundColor(Color.TRANSPARENT)

        val note = TextView(this@settingsPrivacy)
        // The view is added to the row before its layoutParams are touched, because the row
        // supplies default params on addView and they are null before that.
        row.addView(note)
        note.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        note.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        note.setPadding(10, 5, 5, 5)
        note.text = getString(R.string.countriesnote)

        resetcount!!.visibility = View.GONE
        updateCriteria().execute("pays", "*")
    }

    @Throws(IOException::class)
    fun countOccurrences(s: String, ch: Char): Int {
        val builder = StringBuilder()
        for (i in 0 until s.length) {
            val c = s[i]
            if (c == ch) {
                builder.append(c)
            }
        }
        return builder.toString().length
    }

    /**
     * Shows a single-choice list of countryArray; picking an entry already in selectedcountt only
     * closes the dialog, otherwise the position is appended and the whole flag row is rebuilt from
     * selectedcountt.
     */
    fun UpdateCountries(v: View) {
        AlertDialog.Builder(this@settingsPrivacy).setTitle("Country").setNegativeButton(cancel) { dialog, which -> }.setSingleChoiceItems(countryArray.toTypedArray(), -1
        ) { dialog, which ->
            if (selectedcountt.size != 0 && selectedcountt.contains(which)) {
                // already selected
                dialog.dismiss()
            } else {
                resetcount!!.visibility = View.VISIBLE

                countriescont!!.removeAllViews()
                // which is the dialog position and is used directly as an index into pickerFlags,
                // since both lists carry the same leading entry.
                selectedcountt!!.add(which)
                var countryList = ""
                var i = 0
                // k stays 0, so a new row is created only when i is 0 and every flag goes into
                // that one row.
                val k = 0
                var row: TableRow = TableRow(this@settingsPrivacy)
                // the count is taken once, before any removal
                val count = selectedcountt.size
                while (i < count) {

                    if (i == k) {
                        row = TableRow(this@settingsPrivacy)
                        countriescont!!.addView(row)
                        row!!.setBackgroundColor(Color.GRAY)
                        row!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        row!!.setBackgroundColor(Color.TRANSPARENT)
                    }

                    // at most 21 flags are shown
                    if (i <= 20) {
                        // getIdentifier returns 0 when no drawable has that name in this package.
                        val mIconResId = resources.getIdentifier(pickerFlags!![selectedcountt[i]], "drawable", packageName)
                        if (mIconResId != 0) {
                            val image2 = ImageView(this@settingsPrivacy)
                            row.addView(image2)

                            image2.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            image2.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            image2.setPadding(10, 5, 5, 5)
                            image2.setImageResource(mIconResId)

                            // countryList grows with each found flag and is sent after every
                            // append, so picks named "ab" then "cd" send "AB*" and then "AB*CD*";
                            // one request, each with its own progress dialog, goes out per shown
                            // flag, and the last carries the full list.
                            countryList += pickerFlags!![selectedcountt[i]].toUpperCase() + "*"
                            updateCriteria().execute("pays", countryList)
                        } else {
                            selectedcountt.removeAt(i)
                        }

                     }

                    i++
                }

                dialog.dismiss()
            }
        }.create().show()
    }

    /**
     * Opens settingsAccount with the shared extras and finishes this screen, the same way the
     * other settings tabs switch.
     */
    fun globalset(view: View) {
        val iv = Intent(applicationContext, settingsAccount::class.java)
        iv.putExtra("notif", "" + noti)
        iv.putExtra("username", username + "")
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("mIsPremium", "" + mIsPremium)
        startActivity(iv)
        finish()
    }

    /**
     * Unlike the other tabs, this one also passes uid and iduser.
     */
    fun blockingset(view: View) {
        val iv = Intent(applicationContext, settingsBlocking::class.java)
        iv.putExtra("notif", "" + noti)
        iv.putExtra("username", username + "")
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("uid", uid)
        iv.putExtra("iduser", iduser)
        iv.putExtra("mIsPremium", "" + mIsPremium)
        startActivity(iv)
        finish()
    }

    /**
     * Starts a fresh instance of this same screen and finishes the current one, so onCreate and
     * GetInfo run again and reload the stored criteria.
     */
    fun privacyset(view: View) {
        val iv = Intent(applicationContext, settingsPrivacy::class.java)
        iv.putExtra("notif", "" + noti)
        iv.putExtra("username", username + "")
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("mIsPremium", "" + mIsPremium)

        startActivity(iv)
        finish()
    }

    /**
     * Loads the user's profile in the background and opens MyProfile with its fields as extras, or
     * shows an error dialog chosen by the "er" code.
     */
    internal inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        // before make http calls
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {

            var json: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {

                // Tries up to userFunctions.aessayer times, stopping at the first reply whose
                // first map has "er" equal to 0 and sleeping one second after each other reply;
                // the last reply is returned either way.
                for (i in 0 until userFunctions!!.aessayer) {

                    json = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)!!

                    val map = json!![0]
                    if (map["er"]!!.toInt() == 0) {
                        break
                    }

                    SystemClock.sleep(1000)
                }

                return json

            }

        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {

            val map = contactList[0]
            val codeer = map["er"]!!

            if (codeer.toInt() == 0) {

                // opening the my profile page
                val iv = Intent(applicationContext, MyProfile::class.java)
                iv.putExtra("username", username)
                iv.putExtra("iduser", iduser)
                iv.putExtra("uid", uid)
                iv.putExtra("email", map["email"])
                iv.putExtra("photo", map["photo"])
                iv.putExtra("livingin", map["livingin"])
                iv.putExtra("livinginc", map["livinginc"])
                iv.putExtra("job", map["job"])
                iv.putExtra("lookingfor", map["lookingfor"])
                iv.putExtra("actualrel", map["actualrel"])
                iv.putExtra("annonce", map["annonce"])
                iv.putExtra("registered", map["registered"])
                iv.putExtra("yeux", map["yeux"])
                iv.putExtra("cheuveux", map["cheuveux"])
                iv.putExtra("physique", map["physique"])
                iv.putExtra("demenage", map["demenage"])
                iv.putExtra("fumeur", map["fumeur"])
                iv.putExtra("aenfants", map["aenfants"])
                iv.putExtra("veuenfants", map["veuenfants"])
                iv.putExtra("religion", map["religion"])
                iv.putExtra("country", map["country"])
                iv.putExtra("age1", map["age1"])
                iv.putExtra("rating", map["rating"])
                iv.putExtra("getlangue", getlangue)

                startActivity(iv)
                progressBar1!!.visibility = View.INVISIBLE

            } else {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.next)
                // Code 100 shows the data error text, 500 the exception text, 50 the server text
                // and any other non-zero code the internet text; the bar is hidden after the
                // dialog opens.
                if (codeer.toInt() == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)

                } else if (codeer.toInt() == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)

                } else if (codeer.toInt() == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)

                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)

                }

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.setNegativeButton(cancel) { dialog, which -> }
                builder.create()
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fetches the first search page in the background and opens Searchlist with the results, or
     * shows an error dialog chosen by the "er" code.
     */
    internal inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        // before make http calls
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {

            var json: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {

                for (i in 0 until userFunctions!!.aessayer) {

                    json = userFunctions!!.getInfoForSearch(getlangue, params[0], params[1], params[2], params[3])

                    val map = json!![0]
                    if (map["er"]!!.toInt() == 0) {
                        break
                    }

                    // Code 100 also ends the retries, so a data error goes straight to its dialog
                    // instead of waiting through the remaining tries.
                    if (map["er"]!!.toInt() == 100) {
                        break
                    }

                    SystemClock.sleep(1000)
                }

                return json

            }

        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {

            val map = contactList[0]
            val codeer = map["er"]!!

            if (codeer.toInt() == 0) {
                // The page count is read from the first map and passed on alongside the whole
                // result list.
                val np = contactList[0]["nbPage"]

                // opening the search list page
                val iv = Intent(applicationContext, Searchlist::class.java)
                iv.putExtra("filtered", "0")
                iv.putExtra("username", username)
                iv.putExtra("iduser", iduser)
                iv.putExtra("uid", uid)
                iv.putExtra("getlangue", getlangue)
                iv.putExtra("nbPage", np)
                // The list goes in as a Serializable extra, which ArrayList and HashMap both
                // implement.
                iv.putExtra("contactList", contactList)
                iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(iv, 0)

                progressBar1!!.visibility = View.INVISIBLE


            } else {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.next)

                // Same code mapping as openmyprof, plus code 3, which shows the empty-folder text.
                if (codeer.toInt() == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)

                } else if (codeer.toInt() == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)

                } else if (codeer.toInt() == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)

                } else if (codeer.toInt() == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)

                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)

                }

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fetches the first inbox page in the background and opens Inboxlist with it, or shows an
     * error dialog chosen by the "er" code.
     */
    internal inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        // before make http calls
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {

            var json: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {

                for (i in 0 until userFunctions!!.aessayer) {

                    json = userFunctions!!.GetInbox(params[0], params[1], params[2], params[3], getlangue)

                    val map = json!![0]
                    if (map["er"]!!.toInt() == 0) {
                        break
                    }

                    // Code 3 ends the retries like success; onPostExecute then turns it into the
                    // empty-folder dialog.
                    if (map["er"]!!.toInt() == 3) {
                        break
                    }

                    SystemClock.sleep(1000)
                }

                return json

            }
        }
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {

            val map = contactList[0]
            val codeer = map["er"]!!

            if (codeer.toInt() == 0) {
                val np = contactList[0]["nbPage"]
                // This local hides the activity field, so Inboxlist always receives "0" here
                // whatever this screen was given.
                var mIsPremium = "0"

                // opening the Inbox reveived page
                val iv = Intent(applicationContext, Inboxlist::class.java)
                iv.putExtra("mIsPremium", mIsPremium)
                iv.putExtra("getlangue", getlangue)
                iv.putExtra("username", username)
                iv.putExtra("iduser", iduser)
                iv.putExtra("uid", uid)
                iv.putExtra("nbPage", np)
                iv.putExtra("contactList", contactList)
                iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(iv, 0)

                progressBar1!!.visibility = View.INVISIBLE

            } else {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.next)
                if (codeer.toInt() == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)

                } else if (codeer.toInt() == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)

                } else if (codeer.toInt() == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)

                } else if (codeer.toInt() == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)

                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)

                }

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }

        }
    }

    /**
     * The bar is shown here and again in onPreExecute; onPostExecute hides it on both the success
     * and the error path.
     */
    fun profileclicked(v: View) {

        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)

    }

    fun searchclicked(v: View) {

        progressBar1!!.visibility = View.VISIBLE
        // The four arguments become params 0 to 3 in opensearch: uid, username, iduser and page
        // "1".
        opensearch().execute(uid, username, iduser, "1")

    }

    fun chatclicked(v: View) {

        progressBar1!!.visibility = View.VISIBLE
        // openchat hides the bar again right after starting Chat.
        openchat()

    }

    fun inboxclicked(v: View) {

        progressBar1!!.visibility = View.VISIBLE
        // check message connected users
        openinbox().execute(uid, username, iduser, "1")

    }


    /**
     * Same navigation and extras as the back key.
     */
    fun goback(v: View) {

        val iv = Intent(applicationContext, settings::class.java)
        iv.putExtra("notif", "" + noti)
        iv.putExtra("username", username + "")
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("mIsPremium", "" + mIsPremium)

        startActivity(iv)
        finish()

    }

    /**
     * Opens the dashboard with itemsel "1" and the premium flag; this screen is finished before
     * the start call.
     */
    fun gohome(v: View) {
        val iv = Intent(applicationContext, DashboardActivity::class.java)
        iv.putExtra("itemsel", "1")
        iv.putExtra("mIsPremium", mIsPremium)
        finish()
        startActivity(iv)
    }

    /**
     * Sends one key and one value to UserFunctions.updateCriteria together with uid and iduser,
     * showing a modal progress dialog while the request runs.
     */
    internal inner class updateCriteria : AsyncTask<String, Void, JSONObject>() {
        // private member variable
        private var progDailog: ProgressDialog? = null

        override fun doInBackground(vararg data: String): JSONObject {

            return userFunctions!!.updateCriteria(uid, iduser, data[0], data[1])

        }

        override fun onPreExecute() {
            progDailog = ProgressDialog.show(this@settingsPrivacy, "", getString(R.string.pleasewait_content), true)
        }

        override fun onPostExecute(json: JSONObject) {

            // Dismissed first so the dialog closes on every outcome, including the error paths
            // below.
            progDailog!!.dismiss()
            try {

                if (json.getString("er") != null) {

                    val codeer = json.getString("er")

                    // An "er" of 1 means the update went through and nothing is shown; any other
                    // code shows the exception text.
                    if (codeer.toInt() == 1) {

                    } else {
                        val builder = AlertDialog.Builder(this@settingsPrivacy)
                        builder.setIcon(R.drawable.helpassistance)
                        builder.setTitle("INTERNET")
                        builder.setMessage(exception)

                        builder.setPositiveButton(ok) { dialog, which ->
                            dialog.dismiss()

                        }
                        builder.show()

                    }

                }

            } catch (e: NullPointerException) {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.helpassistance)
                builder.setTitle("INTERNET")
                builder.setMessage(exception)

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
            } catch (e: JSONException) {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.helpassistance)
                builder.setTitle("INTERNET")
                builder.setMessage(exception)

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
            }

        }

    }

    /**
     * Fetches the stored criteria with GetCriteria and applies them to the switches, the age bar
     * and the flag row.
     */
    internal inner class GetInfo : AsyncTask<String, Void, JSONObject>() {
        // private member variable
        private var progDailog: ProgressDialog? = null

        override fun doInBackground(vararg data: String): JSONObject {

            return userFunctions!!.GetCriteria(uid, iduser)

        }

        override fun onPreExecute() {
            progDailog = ProgressDialog.show(this@settingsPrivacy, "", getString(R.string.pleasewait_content), true)
        }

        override fun onPostExecute(json: JSONObject) {

            progDailog!!.dismiss()
            try {

                if (json.getString("er") != null) {

                    val codeer = json.getString("er")

                    // Everything is reset to 0 first, so a reply whose "er" is not 1 changes no
                    // switch, leaves the bar at its full range and shows no flags, without any
                    // error dialog.
                    engagedsettingsi = 0
                    mensettingsi = 0
                    womensettingsi = 0
                    shortsettingsi = 0
                    indexsettingsi = 0
                    photosettingsi = 0
                    agesettingsmin = 0
                    agesettingsmax = 0
                    selectedcounti = ""

                    if (codeer.toInt() == 1) {

                        // Each field is read as a string and converted; a missing key throws
                        // JSONException, which is caught below.
                        engagedsettingsi = json.getString("e").toInt()
                        mensettingsi = json.getString("m").toInt()
                        womensettingsi = json.getString("w").toInt()
                        shortsettingsi = json.getString("s").toInt()
                        indexsettingsi = json.getString("i").toInt()
                        photosettingsi = json.getString("p").toInt()

                        agesettingsmin = json.getString("amin").toInt()
                        agesettingsmax = json.getString("amax").toInt()

                        selectedcounti = json.getString("sc")

                    }

                    // Only positive values change anything here; a stored 0 leaves the switch at
                    // its layout default and sends nothing.
                    if (engagedsettingsi!! > 0) {
                        switchengaged!!.isChecked = true
                    }

                    if (mensettingsi!! > 0) {
                        switchmen!!.isChecked = true
                    }

                    if (womensettingsi!! > 0) {
                        switchwomen!!.isChecked = true
                    }

                    if (shortsettingsi!! > 0) {
                        switchshort!!.isChecked = true
                    }

                    if (indexsettingsi!! > 0) {
                        switchindex!!.isChecked = true
                    }

                    if (photosettingsi!! > 0) {
                        switchphoto!!.isChecked = true
                    }

                    // A bound of 0 counts as not set, so the bar and labels keep 18 and 85 and
                    // agemin or agemax stay 0.
                    if (agesettingsmin!! > 0) {
                        seekbarView.setSelectedMinValue(agesettingsmin!!)
                        ageminc!!.text = agesettingsmin.toString()
                        agemin = agesettingsmin
                    }

                    if (agesettingsmax!! > 0) {
                        seekbarView.setSelectedMaxValue(agesettingsmax!!)
                        agemaxc!!.text = agesettingsmax.toString()
                        agemax = agesettingsmax
                    }

                    resetcount!!.visibility = View.GONE

                    // A list without a star is skipped entirely, so flags appear only when the
                    // stored string has at least one separator.
                    if (selectedcounti != "" && selectedcounti!!.contains("*")) {
                        resetcount!!.visibility = View.VISIBLE

                        countriescont!!.removeAllViews()

                        // A trailing star gives an empty last item, e.g. "AB*CD*" splits into
                        // "AB", "CD" and "", and the empty name finds no drawable, so it is
                        // skipped.
                        val items = selectedcounti!!.split("*").toTypedArray()
                        // Views here are built with the application context, while UpdateCountries
                        // builds them with the activity.
                        var row: TableRow = TableRow(applicationContext)

                        var i = 0
                        val k = 0
                        for (entry in items) {

                            // k stays 0, so as in UpdateCountries all flags share the first row;
                            // unlike there, no limit of 21 flags applies here.
                            if (i == k) {
                                row = TableRow(applicationContext)
                                countriescont!!.addView(row)
                                row!!.setBackgroundColor(Color.GRAY)
                                row!!.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                                row!!.setBackgroundColor(Color.TRANSPARENT)
                            }

                            val mIconResId = resources.getIdentifier(items[i].toLowerCase(), "drawable", packageName)
                            if (mIconResId != 0) {
                                val image2 = ImageView(applicationContext)
                                row.addView(image2)

                                image2.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                                image2.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                image2.setPadding(10, 5, 5, 5)
                                image2.setImageResource(mIconResId)

                                // The list is stored in upper case, as UpdateCountries sends it, and
                                // pickerFlags holds lower-case names.
                                selectedcountt!!.add(pickerFlags!!.indexOf(items[i].toLowerCase()))
                            }

                            i++
                        }
                    }


                } else {
                    val builder = AlertDialog.Builder(this@settingsPrivacy)
                    builder.setIcon(R.drawable.helpassistance)
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)

                    builder.setPositiveButton(ok) { dialog, which ->
                        dialog.dismiss()

                    }
                    builder.show()
                }

            } catch (e: NullPointerException) {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.helpassistance)
                builder.setTitle("INTERNET")
                builder.setMessage(exception)

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
            } catch (e: JSONException) {
                val builder = AlertDialog.Builder(this@settingsPrivacy)
                builder.setIcon(R.drawable.helpassistance)
                builder.setTitle("INTERNET")
                builder.setMessage(exception)

                builder.setPositiveButton(ok) { dialog, which ->
                    dialog.dismiss()

                }
                builder.show()
            }

        }
    }

    // chat
    fun openchat() {
        // Opens Chat with the premium flag, language and identity extras, clearing any activities
        // above an existing Chat in the task, then hides the bar that chatclicked showed.
        val iv = Intent(applicationContext, Chat::class.java)
        iv.putExtra("mIsPremium", "" + mIsPremium.toString())
        iv.putExtra("getlangue", getlangue)
        iv.putExtra("username", username)
        iv.putExtra("iduser", iduser)
        iv.putExtra("uid", uid)
        iv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(iv, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }
}
