package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.Serializable
import java.util.Locale
import library.ISNSocket
import library.UserFunctions

/**
 * The view fields stay null until assignValues looks them up, and every later use dereferences
 * them with !!, so none of them may be touched before onCreate has run.
 */
class Filtering : Activity() {

    /**
     * Banner taken from the layout; its listener hides the adsrel container when an ad fails to
     * load or is closed, and leaves it visible otherwise.
     */
    private var mAdView : AdView? = null
    var radioGroup2: RadioGroup? = null
    var avecphotot: TextView? = null
    var sexe: TextView? = null
    var agemaxc: TextView? = null
    var radioGroup1: RadioGroup? = null

    /**
     * Shared by openfilter and all four place loaders: each onPreExecute stores a new
     * ProgressDialog here and each onPostExecute cancels whatever this field holds at that moment,
     * so when two tasks overlap only the newer dialog is referenced.
     */
    private var simpleWaitDialog: ProgressDialog? = null

    var radio0: RadioButton? = null
    var radio1: RadioButton? = null
    var avecphoto: RadioButton? = null
    var peuimporte: RadioButton? = null

    /**
     * Country button; UpdateLivingin replaces its label with the chosen country name and turns the
     * text white.
     */
    var livingint: Button? = null
    /**
     * City button; its label becomes the picked city, choosehere after a new list, or nocity and
     * allplaces after a reply without cities.
     */
    var livinginct: Button? = null
    /**
     * Province button; its label becomes the picked province, choosehere after a country change,
     * noprov when the country has none, or "-" when a pick is made without provinces.
     */
    var province: Button? = null
    var departement: Button? = null
    /**
     * The age labels double as the age filter values, since filternow reads their text rather than
     * the seek bar.
     */
    var ageminc: TextView? = null
    var margeage: TextView? = null
    var cityress: TextView? = null
    var provinceres: TextView? = null
    var departres: TextView? = null
    var countryres: TextView? = null
    var adsrel: RelativeLayout? = null

    var progressBar1: ProgressBar? = null
    var thetitle: TextView? = null
    var filternow: Button? = null
    /**
     * Filter values captured when filternow is clicked and read again by openfilter, both for the
     * query and for the extras passed to Searchlist.
     */
    private var sexf: String? = null
    private var ageminf: String? = null
    private var agemf: String? = null
    private var photof: String? = null

    /**
     * Titles of the province and department pickers, both loaded from string resources in
     * assignValues.
     */
    var provinceTitle2: String? = null
    var departmentTitle2: String? = null

    /**
     * Set by chargePro when the province reply has code 1 and no names; UpdatePro then clears
     * prores instead of taking the picked item, and UpdateCity reloads cities by country alone.
     */
    var withoutpro: Boolean = false
    var withoutdep: Boolean = false
    /**
     * Set by chargecities or chargecitiesnop when the city reply has code 1 and no names;
     * UpdateCity then keeps cityres null and shows allplaces, and UpdateDep keeps depres null.
     */
    var withoutcity: Boolean = false
    /**
     * Localised texts copied from string resources in assignValues so the dialogs and task
     * callbacks can use them without further lookups.
     */
    var cancel: String? = null
    var yes: String? = null
    var no: String? = null
    var pleasewait: String? = null
    var pleasewaitc: String? = null
    var noprov: String? = null
    var nodep: String? = null
    var nocity: String? = null
    var serverpb: String? = null
    var exception: String? = null
    var internetpb: String? = null
    var ok: String? = null
    var continuenopro: String? = null
    var continuenodep: String? = null
    var continuenocity: String? = null
    var dataerror: String? = null
    /**
     * Becomes true once a country is picked and is not reset in this class; until then the
     * province, department and city pickers show only a placeholder item and a pick just closes
     * the dialog.
     */
    var setcountry: Boolean = false
    var emptyfolder: String? = null
    var lastpage: String? = null
    var firstpage: String? = null

    /**
     * Items for the department picker; itemsDepa holds the one-entry placeholder built in
     * assignValues, while itemsDep is replaced by each department list and emptied when a new
     * country's provinces are loaded.
     */
    lateinit var itemsDep: Array<CharSequence>
    var itemsDepa: Array<CharSequence>? = null
    /**
     * Items for the city picker; itemsCitya keeps the placeholder and is put back after a
     * department list arrives, so the city picker shows it until a department is chosen.
     */
    lateinit var itemsCity: Array<CharSequence>
    var itemsCitya: Array<CharSequence>? = null
    /**
     * Items for the province picker, starting with the placeholder in itemsProa and replaced by
     * the names from chargePro, or emptied when the country has no provinces.
     */
    lateinit var itemsPro: Array<CharSequence>
    var itemsProa: Array<CharSequence>? = null
    /**
     * Index of the chosen country in countryArray and pickerFlags; it stays 0 until a country is
     * picked, so openfilter then sends pickerFlags[0].
     */
    var countryid: Int = 0
    /**
     * Country names shown by UpdateLivingin: the mainCountry string at index 0, followed by
     * countries_array.
     */
    lateinit var countryArray: ArrayList<String>
    /**
     * Per-country values passed to the place loaders and to openfilter: the lower-cased alpha
     * string at index 0, followed by flags_array.
     */
    lateinit var pickerFlags: ArrayList<String>

    /**
     * Companion fields are shared by every Filtering instance and outlive it, which is why
     * onCreate resets the place selections; username, uid, iduser and getlangue are overwritten
     * from each launching intent.
     */
    companion object {
        private var prores: String? = null
        private var cityres: String? = null
        private var livinginres: String? = null
        private var username: String? = null
        private var uid: String? = null
        private var iduser: String? = null
        private var depres: String? = null
        private var allplaces: String? = null
        private var getlangue: String? = null
        private var choosehere: String? = null
    }

    /**
     * Reads the session extras, applies the language, inflates the layout and then wires
     * everything in assignValues; that order matters because later steps depend on the earlier
     * ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each of the four extras is read as a string and is null when the launching intent lacks
        // that key.
        val newold = intent
        username = newold.getStringExtra("username")
        iduser = newold.getStringExtra("iduser")
        uid = newold.getStringExtra("uid")
        getlangue = newold.getStringExtra("getlangue")

        //language
        implementlanguage()

        // setContentView runs only after implementlanguage, so the layout and every getString
        // below resolve against the updated configuration.
        setContentView(R.layout.filtering)
        thetitle = findViewById(R.id.thetitle)
        thetitle!!.text = getString(R.string.filtertitle)
        progressBar1 = findViewById(R.id.activityv)
        progressBar1!!.visibility = View.INVISIBLE
        // The place selections live in the companion object, so values left by an earlier instance
        // are cleared here before filternow can send them.
        cityres = null
        prores = null
        livinginres = null
        depres = null
        assignValues()
    }

    /**
     * Looks up every view, sets localised labels and placeholder picker items, installs the age
     * seek bar and the filternow handler, loads the banner ad and starts an ISNSocket; it relies
     * on setContentView having already run.
     */
    private fun assignValues() {
        // buttons
        livingint = findViewById(R.id.livingin)
        livinginct = findViewById(R.id.livinginc)
        province = findViewById(R.id.province)
        departement = findViewById(R.id.department)

        radioGroup1 = findViewById(R.id.radioGroup1)
        radioGroup2 = findViewById(R.id.radioGroup2)

        radio0 = findViewById(R.id.radio0)
        radio1 = findViewById(R.id.radio1)
        avecphoto = findViewById(R.id.avecphoto)
        peuimporte = findViewById(R.id.peuimporte)
        // userFunction must be set here before any task runs, since every doInBackground
        // dereferences it with !! and reads aessayer from it.
        userFunction = UserFunctions()

        ageminc = findViewById<TextView>(R.id.ageminc)
        agemaxc = findViewById<TextView>(R.id.agemaxc)
        sexe = findViewById(R.id.sexe)
        avecphotot = findViewById(R.id.avecphotot)
        margeage = findViewById(R.id.margeage)
        cityress = findViewById(R.id.cityres)
        provinceres = findViewById(R.id.provres)
        departres = findViewById(R.id.depres)
        countryres = findViewById(R.id.countryres)

        // These initial labels match the seek bar's 18 to 85 range, so filternow sends 18 and 85
        // if the bar is never touched.
        ageminc!!.text = "18"
        agemaxc!!.text = "85"

        val countryListArray = resources.getStringArray(R.array.countries_array)
        val flags = resources.getStringArray(R.array.flags_array)

        countryArray = ArrayList()

        // Both lists get one leading entry, so index i still refers to the same position in each;
        // for example index 3 maps to countries_array[2] and flags_array[2].
        countryArray.add(0, getString(R.string.mainCountry))
        countryArray.addAll(countryListArray)

        pickerFlags = ArrayList()

        val strAlpha = getString(R.string.alpha)
        pickerFlags.add(0, strAlpha.toLowerCase())
        pickerFlags.addAll(flags)

        val seekBar = RangeSeekBar(18, 85, baseContext)

        // On every touch event the labels are rewritten from the bar's selected values, cut to
        // whole numbers by toInt; returning false leaves the event unconsumed so the bar still
        // handles the drag itself.
        seekBar.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                ageminc!!.text = seekBar.selectedMinValue.toInt().toString()
                agemaxc!!.text = seekBar.selectedMaxValue.toInt().toString()
                return false
            }
        })

        findViewById<RelativeLayout>(R.id.age).addView(seekBar)

        filternow = findViewById(R.id.filternow)

        // Labels and messages are read here, after implementlanguage, so they come out in the
        // requested language.
        radio0!!.text = getString(R.string.woman)
        radio1!!.text = getString(R.string.man)
        avecphoto!!.text = getString(R.string.yes)
        cityress!!.text = getString(R.string.livingincTitle)
        departres!!.text = getString(R.string.livingindTitle)
        provinceres!!.text = getString(R.string.livinginpTitle)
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
        emptyfolder = getString(R.string.emptyfolder)
        lastpage = getString(R.string.lastpage)
        firstpage = getString(R.string.firstpage)
        provinceTitle2 = getString(R.string.livinginpTitle)
        departmentTitle2 = getString(R.string.livingindTitle)

        // Each picker starts with a one-item placeholder; itemsCitya, itemsProa and itemsDepa keep
        // those arrays so code can put them back, as chargeDep does for itemsCitya.
        itemsCitya = arrayOf(getString(R.string.choosedepfir))
        itemsCity = itemsCitya!!
        itemsProa = arrayOf(getString(R.string.choosecountrfir))
        itemsPro = itemsProa!!
        itemsDepa = arrayOf(getString(R.string.chooseprofir))
        itemsDep = itemsDepa!!

        peuimporte!!.text = getString(R.string.peuimporte)
        sexe!!.text = getString(R.string.sexe)
        avecphotot!!.text = getString(R.string.avecphotot)
        margeage!!.text = getString(R.string.margeage)
        countryres!!.text = getString(R.string.countryres)
        livingint!!.text = getString(R.string.livingint)
        livinginct!!.text = getString(R.string.livinginct)
        departement!!.text = getString(R.string.allofthem)
        province!!.text = getString(R.string.allofthem)
        allplaces = getString(R.string.allplaces)

        filternow!!.text = getString(R.string.filternow)
        filternow!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The checked button's position in its group gives the codes: idx1 is 1-based and
                // idx2 0-based, so a checked second child in radioGroup1 sends sexf "2" and a
                // checked first child in radioGroup2 sends photof "0". With nothing checked the
                // lookup finds no view and indexOfChild returns -1, giving sexf "0" and photof
                // "-1".
                val selectedId1 = radioGroup1!!.checkedRadioButtonId
                val selectedId2 = radioGroup2!!.checkedRadioButtonId
                val radioButton1 = radioGroup1!!.findViewById<View>(selectedId1)
                val idx1 = radioGroup1!!.indexOfChild(radioButton1) + 1
                val radioButton2 = radioGroup2!!.findViewById<View>(selectedId2)
                val idx2 = radioGroup2!!.indexOfChild(radioButton2)

                sexf = "" + idx1.toString()
                photof = "" + idx2.toString()
                // The age strings come from the labels that the seek bar listener keeps updated.
                ageminf = ageminc!!.text as String
                agemf = agemaxc!!.text as String

                // When no country or city has been chosen, "*" is stored in its place; cityres
                // keeps that value for openfilter and for the Searchlist extras.
                if (livinginres == null)
                    livinginres = "*"
                if (cityres == null)
                    cityres = "*"
                // openfilter reads sexf, ageminf, agemf, cityres, photof, prores and
                // pickerFlags[countryid] from the fields rather than from these arguments, so
                // livinginres is not what the query sends as the country.
                openfilter().execute(uid, username, iduser, "1", sexf, ageminf, agemf, livinginres, cityres, photof)
            }
        })
        adsrel = findViewById<RelativeLayout>(R.id.adsrel)
        val bannerView = AdView(this)
        bannerView.setAdSize(AdSize.BANNER)
        bannerView.adUnitId = getString(R.string.adsBannerId)

        // Loads the banner found in the layout; failure or closing hides the whole adsrel
        // container.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        mAdView!!.adListener = object : AdListener(){
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                adsrel!!.visibility = View.GONE
            }

            override fun onAdOpened() {

            }

            override fun onAdClosed() {
                adsrel!!.visibility = View.GONE
            }
        }

        // Starts an ISNSocket tagged with the page name filter and the session ids; this method
        // keeps no reference to it afterwards.
        val mSocket = ISNSocket()
        mSocket.setPage("filter")
        mSocket.start(applicationContext, iduser, uid)
    }

    /**
     * Shows the country list with nothing preselected; picking index i stores livinginres as i+1
     * and countryid as i, sets setcountry, shows the name and starts chargePro with
     * pickerFlags[i]. For example, picking the first entry gives livinginres "1" and loads
     * provinces for pickerFlags[0].
     */
    fun UpdateLivingin(view: View) {
        val countryObjects: Array<String> = countryArray.toTypedArray()   //parse from ArrayList to Array

        val myPickerDialog: AlertDialog = AlertDialog.Builder(this@Filtering)
                .setTitle(getString(R.string.countryres))
                .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> })
                .setSingleChoiceItems(countryObjects, -1, DialogInterface.OnClickListener { dialogInterface, i ->

                    livinginres = "" + (i+1).toString()
                    countryid = i
                    setcountry = true
                    livingint!!.setTextColor(Color.WHITE)
                    livingint!!.text = countryArray[i]
                    // chargePro's result resets province, department and city, so a new country
                    // discards the earlier place picks.
                    chargePro().execute(pickerFlags[i])
                    dialogInterface.dismiss()
                }).create()

        myPickerDialog.show()
    }

    /**
     * Loads the provinces of one country in the background, then fills the province picker or
     * reports why it cannot.
     */
    inner class chargePro : AsyncTask<String, Void, ArrayList<String>>() {
        /**
         * Calls getProvince up to aessayer times, one second apart, and stops early when the first
         * element parses to 2, 500, 600 or 1; any other code triggers another try, and the last
         * reply is returned whatever its code. If aessayer is 0 nothing is fetched and null is
         * returned.
         */
        override fun doInBackground(vararg param: String): ArrayList<String>? {
            synchronized(this) {
                var provinces: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    provinces = userFunction!!.getProvince(param[0])
                    // The first element must be a numeric string, since parseInt throws on
                    // anything else.
                    val er = Integer.parseInt(provinces!![0])
                    if (er == 2 || er == 500 || er == 600 || er == 1) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return provinces
            }
        }

        /**
         * Shows the shared wait dialog; onPostExecute cancels it on both of its paths.
         */
        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(this@Filtering, pleasewait, pleasewaitc)
        }

        /**
         * Resets every lower place level first, then either installs the provinces or shows a
         * dialog chosen by the code.
         */
        override fun onPostExecute(contactList: ArrayList<String>?) {
            prores = null
            province!!.text = choosehere
            departement!!.text = choosehere
            livinginct!!.text = choosehere
            itemsCity = emptyArray()
            itemsDep = emptyArray()
            depres = null
            cityres = null

            var er = Integer.parseInt(contactList!![0])

            // More than one element means the code is followed by names: the code is removed and
            // the rest become itemsPro, so a reply of a code plus two names leaves two provinces.
            if (contactList.size > 1) {

                contactList.removeAt(0)
                withoutpro = false
                itemsPro = contactList.toTypedArray<CharSequence>()  // from ArrayList  to Array
                simpleWaitDialog!!.cancel()
            } else {
                val alertDialogBuilder = AlertDialog.Builder(this@Filtering).setIcon(R.drawable.next)

                // Code 1 with no names marks a country without provinces: withoutpro is set, the
                // label shows noprov, and after the alert chargecitiesnop loads cities by country
                // alone.
                if (er == 1) {
                    withoutpro = true
                    prores = null
                    province!!.text = noprov
                    itemsPro = emptyArray()
                    alertDialogBuilder.setTitle(noprov).setMessage(continuenopro)
                } else if (er == 100) {
                    withoutpro = false
                    alertDialogBuilder.setTitle("Error").setMessage(serverpb)
                } else if (er == 500) {
                    withoutpro = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(exception)
                } else {
                    withoutpro = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(internetpb)
                }

                alertDialogBuilder.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> })
                        .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> }).create()
                alertDialogBuilder.show()
                simpleWaitDialog!!.cancel()
                // Without provinces, the cities are loaded from the country code alone.
                if (er == 1) {
                    chargecitiesnop().execute(pickerFlags[countryid])
                }
            }
        }
    }

    /**
     * Shows the current itemsPro; a pick only takes effect once a country is chosen, and closing
     * the dialog starts chargeDep if prores then holds a value.
     */
    fun UpdatePro(view: View) {
        val myPickerProvincesDialog: AlertDialog = AlertDialog.Builder(this@Filtering).setTitle(provinceTitle2)
                .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> })
                .setSingleChoiceItems(itemsPro, -1, DialogInterface.OnClickListener { dialogInterface, i ->
                    if (setcountry) {
                        // When the country has no provinces, prores stays null and the label shows
                        // "-", so the dismiss listener starts no department load.
                        if (withoutpro) {
                            prores = null
                            province!!.text = "-"
                        } else {
                            prores = itemsPro[i].toString()
                            province!!.setTextColor(Color.WHITE)
                            province!!.text = prores + ""
                        }
                    }
                    dialogInterface.dismiss()

                }).create()

        myPickerProvincesDialog.show()
        // Registered after show(), and it fires on Cancel, back or a pick alike, so a prores kept
        // from an earlier pick reloads the departments even when nothing new was chosen.
        myPickerProvincesDialog.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                if (prores != null && prores !== "") {
                    chargeDep().execute(pickerFlags[countryid], prores)
                }

            }

        })

    }

    /**
     * Loads the departments of the chosen province, with the same retry rule and codes as
     * chargePro.
     */
    private inner class chargeDep : AsyncTask<String, Void, ArrayList<String>>() {
        /**
         * Same loop as chargePro, calling getDepartments with the country value and the province
         * name.
         */
        override fun doInBackground(vararg param: String): ArrayList<String>? {
            synchronized(this) {
                var local: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    local = userFunction!!.getDepartments(param[0], param[1])
                    val er = Integer.parseInt(local!![0])
                    if (er == 2 || er == 500 || er == 600 || er == 1) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return local
            }
        }

        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(this@Filtering, pleasewait, pleasewaitc)
        }

        /**
         * Enables the department button and clears the department and city choices before the code
         * is read.
         */
        override fun onPostExecute(contactList: ArrayList<String>?) {
            departement!!.isEnabled = true
            departement!!.text = choosehere
            livinginct!!.text = choosehere
            itemsCity = emptyArray()
            depres = null
            cityres = null
            var er = Integer.parseInt(contactList!![0])


            // On a list, the code is dropped, the rest become itemsDep and the city picker gets
            // its placeholder back until a department is chosen.
            if (contactList.size > 1) {

                contactList.removeAt(0)
                withoutdep = false
                depres = null
                departement!!.text = choosehere
                itemsDep = contactList.toTypedArray<CharSequence>()
                itemsCity = itemsCitya!!
                simpleWaitDialog!!.cancel()

            } else {
                // Without a department list the button shows the province name; code 1 then loads
                // cities for the province with an empty department, and any other code shows an
                // alert, with the exception text only for 500.
                departement!!.setTextColor(Color.WHITE)
                departement!!.text = prores + ""
                simpleWaitDialog!!.cancel()
                if (er == 1) {
                    chargecities().execute(pickerFlags[countryid], prores, "")
                } else {
                    AlertDialog.Builder(this@Filtering).setIcon(R.drawable.next).setTitle("INTERNET")
                            .setMessage(if (er == 500) exception else internetpb).setPositiveButton(ok, null).show()
                }
            }
        }
    }

    /**
     * Shows itemsDep; once a country is set a pick stores the department name, and on any
     * dismissal a non-empty depres starts chargecities for country, province and department.
     */
    fun UpdateDep(view: View) {
        val myPickerDepartementDialog: AlertDialog = AlertDialog.Builder(this@Filtering).setTitle(departmentTitle2)
                .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> })
                .setSingleChoiceItems(itemsDep, -1, DialogInterface.OnClickListener { dialogInterface, i ->
                    if (setcountry) {
                        // withoutcity here comes from the last city load, not from a department
                        // load; when it is set the pick leaves depres null so no city load
                        // follows.
                        if (withoutcity) {
                            depres = null
                            departement!!.text = nodep
                        } else {
                            depres = itemsDep[i].toString()
                            departement!!.setTextColor(Color.WHITE)
                            departement!!.text = depres
                        }
                    }
                    dialogInterface.dismiss()
                }).create()

        myPickerDepartementDialog.show()
        // Like the province picker, this fires on every dismissal, so a kept depres loads the
        // cities again.
        myPickerDepartementDialog.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(dialog: DialogInterface?) {
                if (depres != null && depres !== "") {
                    chargecities().execute(pickerFlags[countryid], prores, depres + "")
                }
            }
        })
    }

    /**
     * Loads cities for a country, province and department; chargeDep passes an empty department
     * when the province has none.
     */
    private inner class chargecities : AsyncTask<String, Void, ArrayList<String>>() {
        /**
         * Same retry loop as the other loaders, calling getCities with all three parameters.
         */
        override fun doInBackground(vararg param: String): ArrayList<String>? {
            synchronized(this) {
                var local: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    local = userFunction!!.getCities(param[0], param[1], param[2])
                    val er = Integer.parseInt(local!![0])
                    if (er == 2 || er == 500 || er == 600 || er == 1) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return local
            }
        }

        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(this@Filtering, pleasewait, pleasewaitc)
        }

        /**
         * Unlike chargePro and chargeDep nothing is reset before the code is read, so on codes
         * other than 1 the previous city items and choice stay in place.
         */
        override fun onPostExecute(contactList: ArrayList<String>?) {
            var er = Integer.parseInt(contactList!![0])

            // A list replaces itemsCity and clears cityres, so a city must be picked again from
            // the new names.
            if (contactList.size > 1) {

                contactList.removeAt(0)
                withoutcity = false
                cityres = null
                livinginct!!.text = choosehere
                itemsCity = contactList.toTypedArray<CharSequence>()
                simpleWaitDialog!!.cancel()

            } else {
                val alertDialogBuilder = AlertDialog.Builder(this@Filtering).setIcon(R.drawable.next)

                // Code 1 with no names means no cities: withoutcity is set, itemsCity emptied and
                // the label shows nocity.
                if (er == 1) {
                    withoutcity = true
                    cityres = null
                    livinginct!!.text = nocity
                    itemsCity = emptyArray()
                    alertDialogBuilder.setTitle(nocity).setMessage(continuenocity)
                } else if (er == 100) {
                    withoutcity = false
                    alertDialogBuilder.setTitle("Error").setMessage(serverpb)
                } else if (er == 500) {
                    withoutcity = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(exception)
                } else {
                    withoutcity = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(internetpb)
                }

                alertDialogBuilder.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> })
                        .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> }).create()
                alertDialogBuilder.show()
                simpleWaitDialog!!.cancel()

            }
        }
    }

    /**
     * Shows itemsCity; once a country is set, a pick stores the city name in cityres, or, after a
     * reply with no cities, keeps it null and shows allplaces.
     */
    fun UpdateCity(view: View) {
        val myPickerCitiesDialog: AlertDialog = AlertDialog.Builder(this@Filtering).setTitle(getString(R.string.livingincTitle))
                .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> })
                .setSingleChoiceItems(itemsCity, -1, DialogInterface.OnClickListener { dialogInterface, i ->
                    if (setcountry) {
                        // While the country has no provinces, each pick also starts
                        // chargecitiesnop, which replaces itemsCity with the country's cities for
                        // the next time this picker opens.
                        if (withoutpro) {
                            chargecitiesnop().execute(pickerFlags[countryid])
                        }
                        if (withoutcity) {
                            cityres = null
                            livinginct!!.text = allplaces
                        } else {
                            cityres = itemsCity[i].toString()
                            livinginct!!.setTextColor(Color.WHITE)
                            livinginct!!.text = itemsCity[i].toString()
                        }
                    }
                    dialogInterface.dismiss()
                }).create()
        myPickerCitiesDialog.show()
    }

    /**
     * Loads cities from the country value alone, for countries that have no provinces.
     */
    private inner class chargecitiesnop : AsyncTask<String, Void, ArrayList<String>>() {
        override fun doInBackground(vararg param: String): ArrayList<String>? {
            synchronized(this) {
                var local: ArrayList<String>? = null
                for (i in 0 until userFunction!!.aessayer) {
                    // Same retry rule as chargecities, but province and department are sent as
                    // empty strings.
                    local = userFunction!!.getCities(param[0], "", "")
                    val er = Integer.parseInt(local!![0])
                    if (er == 2 || er == 500 || er == 600 || er == 1) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return local
            }
        }

        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(this@Filtering, "search progress", pleasewaitc)
        }

        /**
         * On a list only itemsCity and withoutcity change; the city label and cityres keep their
         * current values.
         */
        override fun onPostExecute(contactList: ArrayList<String>?) {

            var er = Integer.parseInt(contactList!![0])
            if (contactList.size > 1) {

                contactList.removeAt(0)
                withoutcity = false
                itemsCity = contactList.toTypedArray()
                simpleWaitDialog!!.cancel()

            } else {
                val alertDialogBuilder = AlertDialog.Builder(this@Filtering).setIcon(R.drawable.next)

                // Code 1 clears cityres and the city items and resets the label to choosehere;
                // code 100 uses the dataerror text here rather than serverpb.
                if (er == 1) {
                    withoutcity = true
                    cityres = null
                    itemsCity = emptyArray()
                    livinginct!!.text = choosehere
                    alertDialogBuilder.setMessage(nocity)
                } else if (er == 100) {
                    withoutcity = false
                    alertDialogBuilder.setTitle("Error").setMessage(dataerror)
                } else if (er == 500) {
                    withoutcity = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(exception)
                } else {
                    withoutcity = false
                    alertDialogBuilder.setTitle("INTERNET").setMessage(internetpb)
                }

                alertDialogBuilder.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> })
                        .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> }).create()
                alertDialogBuilder.show()
                simpleWaitDialog!!.cancel()

            }
        }
    }

    /**
     * Set once in assignValues and used by every background task below; its aessayer value fixes
     * how many tries each task makes.
     */
    var userFunction : UserFunctions? = null
    /**
     * Runs the filter query built from the values filternow captured and the place picks, and
     * opens Searchlist with the first page on success.
     */
    private inner class openfilter : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        /**
         * Retries GetFilter until the first map's er is 0 or 100, sleeping one second between
         * tries; other codes such as 500 or 3 use up all aessayer tries before the last reply is
         * returned.
         */
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null

                for (i in 0 until userFunction!!.aessayer) {
                    // The country goes as pickerFlags[countryid] and the province as prores, which
                    // is null when none was chosen; cityres is "*" if filternow found it unset.
                    contactList = userFunction!!.GetFilter(getlangue, uid, username, iduser, "1", sexf, ageminf,
                            agemf, pickerFlags[countryid], cityres, photof, prores)
                    val map = contactList!![0]
                    // The first map must hold a numeric er, since both !! and toInt throw
                    // otherwise.
                    if (map["er"]!!.toInt() == 0) {
                        break
                    } else if (map["er"]!!.toInt() == 100) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPreExecute() {
            simpleWaitDialog = ProgressDialog.show(this@Filtering, "search progress", pleasewaitc)
        }

        /**
         * Closes the wait dialog first, then either opens Searchlist or shows an alert chosen by
         * the code.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val map = contactList!![0]

            val er = map["er"]!!.toInt()
            simpleWaitDialog!!.cancel()
            if (er == 0) {
                // nbPage and the whole reply are handed on; the list travels as a Serializable
                // extra, which works because ArrayList and HashMap both implement Serializable.
                val nbPage = map["nbPage"]

                val i = Intent(applicationContext, Searchlist::class.java)
                i.putExtra("filtered", "1")
                i.putExtra("username", username)
                i.putExtra("iduser", iduser)
                i.putExtra("uid", uid)
                i.putExtra("getlangue", getlangue)
                i.putExtra("sexf", sexf)
                i.putExtra("ageminf", ageminf)
                i.putExtra("agemf", agemf)
                // livinginres here carries the pickerFlags value, not the 1-based index stored by
                // UpdateLivingin; prores + "" and cityres + "" turn a null into the text "null".
                i.putExtra("livinginres", pickerFlags[countryid])
                i.putExtra("prores", prores + "")
                i.putExtra("cityres", cityres + "")
                i.putExtra("photof", photof + "")
                i.putExtra("nbPage", nbPage)
                i.putExtra("contactList", contactList as Serializable?)
                // With FLAG_ACTIVITY_CLEAR_TOP, if a Searchlist already runs in this task, the
                // activities above it are closed and it receives this intent.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, 0)

            } else {
                val adb = AlertDialog.Builder(this@Filtering)
                adb.setIcon(R.drawable.next)

                // 100 shows dataerror, 500 exception, 50 serverpb and 3 emptyfolder; any other
                // code falls back to the internet message.
                if (er == 100)
                    adb.setTitle("Error").setMessage(dataerror)
                else if (er == 500)
                    adb.setTitle("INTERNET").setMessage(exception)
                else if (er == 50)
                    adb.setTitle("INTERNET").setMessage(serverpb)
                else if (er == 3)
                    adb.setTitle("No results").setMessage(emptyfolder)
                else
                    adb.setTitle("INTERNET").setMessage(internetpb)

                adb.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> }).show()
            }
        }
    }

    /**
     * Shows the progress bar and loads the user's own profile before opening MyProfile.
     */
    fun profileclicked(view: View) {
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    private inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        /**
         * Retries getInfoMyProfile until er is 0, so every error code, including 100, uses all
         * aessayer tries.
         */
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null

                for (i in 0 until userFunction!!.aessayer) {
                    contactList = userFunction!!.getInfoMyProfile(getlangue, uid, iduser)
                    val map = contactList!![0]

                    if (map["er"]!!.toInt() == 0)
                        break

                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * On er 0 each profile field of the first map is copied into a MyProfile extra, a missing
         * key arriving as null; the progress bar is hidden on both paths.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val map = contactList!![0]

            val er = map["er"]!!.toInt()
            if (er == 0) {
                val i = Intent(applicationContext, MyProfile::class.java)
                i.putExtra("username", username)
                i.putExtra("iduser", iduser)
                i.putExtra("uid", uid)
                i.putExtra("email", map["email"])
                i.putExtra("photo", map["photo"])
                i.putExtra("livingin", map["livingin"])
                i.putExtra("livinginc", map["livinginc"])
                i.putExtra("job", map["job"])
                i.putExtra("lookingfor", map["lookingfor"])
                i.putExtra("actualrel", map["actualrel"])
                i.putExtra("annonce", map["annonce"])
                i.putExtra("registered", map["registered"])
                i.putExtra("yeux", map["yeux"])
                i.putExtra("cheuveux", map["cheuveux"])
                i.putExtra("physique", map["physique"])
                i.putExtra("demenage", map["demenage"])
                i.putExtra("fumeur", map["fumeur"])
                i.putExtra("aenfants", map["aenfants"])
                i.putExtra("veuenfants", map["veuenfants"])
                i.putExtra("religion", map["religion"])
                i.putExtra("country", map["country"])
                i.putExtra("age1", map["age1"])
                i.putExtra("rating", map["rating"])
                i.putExtra("getlangue", getlangue)

                startActivity(i)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val adb = AlertDialog.Builder(this@Filtering)
                adb.setIcon(R.drawable.next)

                if (er == 100)
                    adb.setTitle("Error").setMessage(dataerror)
                else if (er == 500)
                    adb.setTitle("INTERNET").setMessage(exception)
                else if (er == 50)
                    adb.setTitle("INTERNET").setMessage(serverpb)
                else
                    adb.setTitle("INTERNET").setMessage(internetpb)


                adb.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> })
                        .setNegativeButton(cancel, DialogInterface.OnClickListener { _, _ -> })
                        .create()
                adb.show()
                progressBar1!!.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * Loads page 1 of the unfiltered search and opens Searchlist with filtered set to "0".
     */
    fun searchclicked(view: View) {
        progressBar1!!.visibility = View.VISIBLE
        opensearch().execute(uid, username, iduser, "1")
    }

    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        /**
         * Stops retrying on er 0 or 100 only; codes 3 and 500 are retried until aessayer runs out.
         */
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null

                for (i in 0 until userFunction!!.aessayer) {
                    contactList = userFunction!!.getInfoForSearch(getlangue, param[0], param[1], param[2], param[3])
                    val map = contactList!![0]


                    if (map["er"]!!.toInt() == 0) {
                        break
                    } else if (map["er"]!!.toInt() == 100) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * Same handling as openfilter, except no filter values are passed on and code 3 gets the
         * EMPTY FOLDER title.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val map = contactList!![0]

            val er = map["er"]!!.toInt()
            if (er == 0) {
                val nbPage = map["nbPage"]

                val i = Intent(applicationContext, Searchlist::class.java)
                i.putExtra("filtered", "0")
                i.putExtra("username", username)
                i.putExtra("iduser", iduser)
                i.putExtra("uid", uid)
                i.putExtra("getlangue", getlangue)
                i.putExtra("nbPage", nbPage)
                i.putExtra("contactList", contactList as Serializable?)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, 0)
                progressBar1!!.visibility = View.INVISIBLE

            } else {
                val adb = AlertDialog.Builder(this@Filtering)
                adb.setIcon(R.drawable.next)

                if (er == 100)
                    adb.setTitle("Error").setMessage(dataerror)
                else if (er == 500)
                    adb.setTitle("INTERNET").setMessage(exception)
                else if (er == 50)
                    adb.setTitle("INTERNET").setMessage(serverpb)
                else if (er == 3)
                    adb.setTitle("EMPTY FOLDER").setMessage(emptyfolder)
                else
                    adb.setTitle("INTERNET").setMessage(internetpb)


                adb.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> }).show()
                progressBar1!!.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * Opens chat directly, with no server call, so the progress bar shown here is hidden again as
     * soon as openchat starts the activity.
     */
    fun chatclicked(view: View) {
        progressBar1!!.visibility = View.VISIBLE
        openchat()
    }

    /**
     * Opens the chat screen with premium status "0" and hides the progress bar shown by
     * chatclicked.
     */
    fun openchat() {

        val i = Intent(applicationContext, Chat::class.java)
        i.putExtra("mIsPremium", (0).toString() + "")
        i.putExtra("getlangue", getlangue)
        i.putExtra("username", username)
        i.putExtra("iduser", iduser)
        i.putExtra("uid", uid)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(i, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }

    /**
     * Loads page 1 of the inbox before opening Inboxlist.
     */
    fun inboxclicked(view: View) {
        progressBar1!!.visibility = View.VISIBLE
        openinbox().execute(uid, username, iduser, "1")
    }

    private inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null

                // Stops retrying on er 0 or 3, so an empty inbox ends the loop at once while 100
                // and 500 are retried.
                for (i in 0 until userFunction!!.aessayer) {
                    contactList = userFunction!!.GetInbox(param[0], param[1], param[2], param[3], getlangue)
                    val map = contactList!![0]

                    if (map["er"]!!.toInt() == 0) {
                        break
                    } else if (map["er"]!!.toInt() == 3) {
                        break
                    }

                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * On er 0 opens Inboxlist with premium "0", the page count and the reply; other codes show
         * an alert, and both paths hide the progress bar.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val map = contactList!![0]

            val er = map["er"]!!.toInt()
            if (er == 0) {
                val nbPage = map["nbPage"]

                val i = Intent(applicationContext, Inboxlist::class.java)
                i.putExtra("mIsPremium", 0.toString() + "")
                i.putExtra("getlangue", getlangue)
                i.putExtra("username", username)
                i.putExtra("iduser", iduser)
                i.putExtra("uid", uid)
                i.putExtra("nbPage", nbPage)
                i.putExtra("contactList", contactList as Serializable?)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, 0)
                progressBar1!!.visibility = View.INVISIBLE

            } else {
                val adb = AlertDialog.Builder(this@Filtering)
                adb.setIcon(R.drawable.next)

                if (er == 100)
                    adb.setTitle("Error").setMessage(dataerror)
                else if (er == 500)
                    adb.setTitle("INTERNET").setMessage(exception)
                else if (er == 50)
                    adb.setTitle("INTERNET").setMessage(serverpb)
                else if (er == 3)
                    adb.setTitle("EMPTY FOLDER").setMessage(emptyfolder)
                else
                    adb.setTitle("INTERNET").setMessage(internetpb)


                adb.setPositiveButton(ok, DialogInterface.OnClickListener { _, _ -> }).show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Closes this screen, returning to whatever activity is below it.
     */
    fun goback(view: View) {
        finish()
    }
    /**
     * Starts the dashboard, then finishes so this screen is not left under it.
     */
    fun gohome(view: View) {
        startActivity(Intent(applicationContext, DashboardActivity::class.java))
        finish()
    }

    /**
     * Compares the current locale's string form with getlangue and, when they differ, sets a new
     * default Locale and pushes it into the base context's resources; for example a current locale
     * of fr_FR against getlangue fr counts as different and triggers the update.
     */
    private fun implementlanguage() {
        val config: Configuration
        val loc = resources.configuration.locale
        val lan = loc.toString()
        if (lan != getlangue) {
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            config = Configuration()


            config.locale = locale
            // updateConfiguration changes these resources in place, so getString calls made
            // afterwards, including those in assignValues, resolve in the new locale.
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }
    }
}
