/*
 * Account-settings screen: it reads the stored user record from DatabaseHandler, switches the app
 * locale to the stored language before inflating the layout, and fills the labels and the
 * notification toggle from localized strings and intent extras. Click handlers either open other
 * activities directly or start AsyncTask inner classes that call UserFunctions in a retry loop of
 * up to userFunctions.aessayer attempts, sleeping one second between tries. The result code from
 * the server picks either an error dialog or the next screen. The fields uid, iduser, getlangue,
 * username, noti and userFunctions are set in onCreate and then read by every handler and task, so
 * onCreate must run before any of them.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import library.DatabaseHandler
import library.UserFunctions

/**
 * Activity whose handlers take a View argument and navigate onward; on the way back to settings,
 * noti, username, getlangue and mIsPremium are sent as extras.
 */
class settingsAccount : Activity() {
    /**
     * Opened in onCreate; UpdateLang later uses it to store a new language.
     */
    var dbHandler: DatabaseHandler? = null
    private var text_lang : TextView? = null
    private var likeust : TextView? = null
    private var notificationt : TextView? = null
    private var disablet : TextView? = null
    private var notificationtoggle : ToggleButton? = null
    var username :  String? = null
    var iduser : String? = null
    var uid : String? = null
    var noti : String? = null
    /**
     * Starts as "0", but onCreate replaces it: with the intent's "mIsPremium" extra if there is
     * one, otherwise with "1".
     */
    var mIsPremium = "0"
    var userFunctions : UserFunctions? = null
    var progressBar1 : ProgressBar? = null
    var ratebut : Button? = null
    var goldaccountbut : Button? = null
    var disableb : Button? = null;
    protected var thetitle : TextView? = null
    /**
     * Package name appended to the market URI in rateusnow.
     */
    private val APP_PNAME = "com.valretra.jtaimerais"
    var cancel: String? = null
    var yes: String? = null
    var no: String? = null
    var lang: String? = null
    var disablemyaccount : String? = null
    var disablemyaccountb : String? = null
    var rateus : String? = null
    var rateustitle : String? = null
    var goldaccounttitle : String? = null
    var notiftitle : String? = null
    var internetpb : String? = null
    var pleasewaitc : String? = null
    var serverpb: String? = null
    var exception : String? = null
    var ok : String? = null
    var dataerror : String? = null
    var emptyfolder : String? = null
    var deactivateinfo : String? = null
    var notertitle : String? = null
    var noterinfo : String? = null
    var noterb1 : String? = null
    var noterb2 : String? = null
    var noterb3 : String? = null
    var getlangue : String? = null
    /**
     * Row from getUserDetails; onCreate reads index 1 as uid, 2 as iduser and 3 as the language
     * code, so the array must hold at least four entries.
     */
    private lateinit var user : Array<String>
    /**
     * Returns to settings with the current state. Each `+""` concatenation yields a non-null
     * String, so a null field is sent as the text "null".
     */
    public override fun onBackPressed() {

        val intent = Intent(applicationContext, settings::class.java)
        intent.putExtra("notif",noti+"")
        intent.putExtra("username", username+"")
        intent.putExtra("getlangue",getlangue)
        intent.putExtra("mIsPremium",""+mIsPremium)
        startActivity(intent)
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        var langu : String
        var locale : Locale
        super.onCreate(savedInstanceState)

        dbHandler = DatabaseHandler(this.applicationContext)
        // Runs before any view exists, because the language read here decides which resources the
        // layout uses.
        user = dbHandler!!.getUserDetails()
        uid = user[1]
        iduser = user[2]
        getlangue = user[3]

        // Compares the full locale string with the stored code. For example, "fr_FR" differs from
        // a stored "fr", so the configuration is rewritten even when the language already matches.
        langu = getResources().getConfiguration().locale.toString()

        // Must happen before setContentView and the getString calls below, or those would resolve
        // in the old language.
        if (!langu.equals(getlangue)) {
            locale = Locale(getlangue)
            Locale.setDefault(locale)
            var config = Configuration()
            config.locale = locale
            getBaseContext().resources.updateConfiguration(config,getBaseContext().resources.displayMetrics)
        }
        setContentView(R.layout.settings_account)

        progressBar1 = findViewById(R.id.activityv)
        // Hidden until a navigation handler starts loading; every task hides it again when it
        // finishes.
        progressBar1!!.setVisibility(View.INVISIBLE)

        thetitle = findViewById(R.id.thetitle)
        thetitle!!.text = getString(R.string.globalsettings)

        text_lang = findViewById(R.id.text_lang)
        likeust = findViewById(R.id.likeust)
        notificationt = findViewById(R.id.notificationt)
        disablet = findViewById(R.id.disablet)
        ratebut = findViewById(R.id.rateus)
        goldaccountbut = findViewById(R.id.goldaccount)
        disableb = findViewById(R.id.disableb)
        notificationtoggle = findViewById(R.id.notificationtoggle)

        // Strings are cached in fields so that dialogs and the AsyncTask callbacks can use them
        // without calling getString again.
        deactivateinfo = getString(R.string.deactivateinfo)
        notertitle = getString(R.string.notertitle)
        noterinfo = getString(R.string.noterinfo)
        noterb1 = getString(R.string.noterb1)
        noterb2 = getString(R.string.noterb2)
        noterb3 = getString(R.string.noterb3)
        goldaccounttitle = getString(R.string.goldaccount)
        rateus = getString(R.string.rateus)
        notiftitle = getString(R.string.notiftitle)
        disablemyaccount = getString(R.string.disablemyaccount)
        rateustitle = getString(R.string.rateustitle)
        disablemyaccountb = getString(R.string.disablemyaccountb)

        cancel =  getString(R.string.cancel)
        yes =  getString(R.string.yes)
        no =  getString(R.string.no)
        lang = getString(R.string.lang)
        pleasewaitc = getString(R.string.pleasewait_content)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        emptyfolder = getString(R.string.emptyfolder)

        disablet!!.text = disablemyaccount
        disableb!!.text = disablemyaccountb
        notificationt!!.text = notiftitle
        likeust!!.text = rateustitle
        ratebut!!.text = rateus
        goldaccountbut!!.text = goldaccounttitle

        text_lang!!.text = lang

        // Labels shown by the toggle for its checked and unchecked states.
        notificationtoggle!!.textOn = yes
        notificationtoggle!!.textOff = no
        var intent = getIntent()
        // The "notif" extra is required; the parseInt below throws if it is missing or not a
        // number.
        noti = intent.getStringExtra("notif")
        username = intent.getStringExtra("username")

        // If the extra is present but not a String, getStringExtra returns null and the field
        // becomes the text "null".
        mIsPremium = if (intent.hasExtra("mIsPremium")) "" + intent.getStringExtra("mIsPremium") else "1"

        // Assumes the toggle starts unchecked, so one toggle() call makes it checked when noti is
        // 1.
        if (Integer.parseInt(noti!!) == 1) {
            notificationtoggle!!.toggle()
        }

        // The open* tasks use this instance without creating their own, so it must exist before
        // any of them run.
        userFunctions = UserFunctions()


    }

    /**
     * Starts InApp_intro without finishing, so Back from there comes back to this screen.
     */
    public fun goldaccount(view: View?) {
        val intent = Intent(applicationContext, InApp_intro::class.java)
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("uid", uid)
        intent.putExtra("iduser", iduser)
        startActivity(intent)

    }

    /**
     * Builds the rating dialog in code: a message and three buttons in a vertical LinearLayout.
     */
    public fun rateusnow(view: View?) {
        val dialog = Dialog(this)
        dialog.setTitle(notertitle)
        val ll = LinearLayout(getBaseContext())
        ll.setOrientation(LinearLayout.VERTICAL)
        ll.setPadding(20, 20, 20, 20)
        val text = TextView(getBaseContext())
        text.text = noterinfo
        text.setPadding(4, 0, 4, 10)
        ll.addView(text)

        val Button1 = Button(getBaseContext())
        Button1.text = noterb1
        Button1.setAllCaps(false)
        ll.addView(Button1)
        Button1.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + APP_PNAME)))
            dialog.dismiss()
        }

        val Button2 = Button(getBaseContext())
        Button2.text = noterb2
        Button2.setAllCaps(false)
        ll.addView(Button2)
        Button2.setOnClickListener {
            dialog.dismiss()
        }

        val Button3 = Button(getBaseContext())
        Button3.text = noterb3
        Button3.setAllCaps(false)
        ll.addView(Button3)
        Button3.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(ll)
        dialog.show()
    }


    /**
     * Flips noti between "1" and "0". The isChecked tests make the toggle end up matching the new
     * value whatever state it was in: if it has already switched itself, it is left as it is;
     * otherwise it is toggled once.
     */
    public fun onNotifClicked(view: View?) {
        if(Integer.parseInt(noti!!) == 1) {
            noti = "0"
            if(notificationtoggle!!.isChecked()) {
                notificationtoggle!!.toggle()
            }
        } else {
            noti = "1"
            if(!notificationtoggle!!.isChecked()) {
                notificationtoggle!!.toggle()
            }
        }
        // The task reads the noti field itself, not a parameter, so the value it sends is the one
        // set just above.
        updateNotif().execute()
    }

    /**
     * Asks for confirmation and then runs disablefunc with "0"; deleteprof runs the same task with
     * "2", so only that argument separates the two server actions.
     */
    public fun desactiver(view: View?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(disablemyaccount)
        builder.setMessage(deactivateinfo)
        builder.setNegativeButton(cancel) { _, _ -> }
        builder.setPositiveButton(yes) { dialog, id ->
            disablefunc().execute("0")
        }
        builder.create()
        builder.show()
    }

    public fun deleteprof(view: View?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.removeaccount))
        builder.setMessage(getString(R.string.removeinfo))
        builder.setNegativeButton(cancel) { _, _ -> }
        builder.setPositiveButton(yes) { dialog, id ->
            disablefunc().execute("2")
        }
        builder.create()
        builder.show()
    }
    /**
     * Uses the clicked view's tag as the language code. On success the activity restarts with its
     * own intent, so onCreate reads the new language from the database and the extras it needs are
     * still present. On failure nothing happens.
     */
    public fun UpdateLang(view: View) {
        if (dbHandler!!.updateLanguage(view.getTag().toString())) {
            val intent = getIntent()
            finish()
            startActivity(intent)
        }

    }
    /**
     * Sends the disable or remove request, then either logs out or shows an error. The argument
     * passed to execute is forwarded as the third value to disableFunc.
     */
    inner class disablefunc:AsyncTask<String, Void, Int>() {
        private val dialog = ProgressDialog(this@settingsAccount)
        override fun doInBackground(vararg param: String):Int? {
            userFunctions = UserFunctions()
            // Starts at 900, a code that is retried, so if no attempt runs at all the result is
            // treated as an error.
            var truc = 900
            synchronized(this)        {
                // retry while the request fails with a network error code
                for (i in 0 until userFunctions!!.aessayer) {
                    truc = userFunctions!!.disableFunc(uid,iduser,param[0])
                    // 900, 1000 and 600 count as temporary and are tried again; any other code
                    // ends the loop at once.
                    if (truc != 900 && truc != 1000 && truc != 600) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
            }
            return truc
        }

        /**
         * The dialog cannot be cancelled, so the user cannot act while the request runs.
         */
        override fun onPreExecute() {
            this.dialog.setMessage(pleasewaitc)
            this.dialog.setCancelable(false)
            this.dialog.show()
        }

        override fun onPostExecute(truc:Int) {
            // The result is handled only while the wait dialog is still showing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss()
                // 0 and 1 count as success; anything else gets an error dialog.
                if(truc!=0 && truc!=1) {
                    val builder = AlertDialog.Builder(this@settingsAccount)
                    builder.setIcon(R.drawable.next)

                    // Example: every attempt returned 1000, so none of these branches match and
                    // the last one shows internetpb under "INTERNET".
                    if (truc == 600) {
                        builder.setTitle("Error")
                        builder.setMessage(internetpb)
                    } else if (truc == 500) {
                        builder.setTitle("INTERNET")
                        builder.setMessage(exception)
                    } else if (truc == 50) {
                        builder.setTitle("INTERNET")
                        builder.setMessage(serverpb)
                    } else {
                        builder.setTitle("INTERNET")
                        builder.setMessage(internetpb)
                    }
                    builder.setNegativeButton(ok) { _, _ -> }
                    builder.create()
                    builder.show()
                } else {
                    // After a successful disable or removal, the user is logged out locally and
                    // sent to LoginActivity. CLEAR_TOP drops the activities above it if it is
                    // already in the task, and finish() removes this screen.
                    userFunctions!!.logoutUser(applicationContext,getlangue)
                    val intent = Intent(applicationContext, LoginActivity::class.java)

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
            }
        }


    }

    /**
     * openmyprof ignores its execute arguments and reads uid, iduser and getlangue from the
     * fields.
     */
    public fun profileclicked(v : View?) {
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser,username)
    }

    public fun searchclicked(v : View?) {
        progressBar1!!.visibility = View.VISIBLE
        // The four values become the second to fifth arguments of getInfoForSearch, after
        // getlangue.
        opensearch().execute(uid,username,iduser,"1")
    }

    public fun chatclicked(v : View?) {
        progressBar1!!.visibility = View.VISIBLE
        openchat()
    }

    public fun inboxclicked(v : View?) {
        progressBar1!!.visibility = View.VISIBLE
        openinbox().execute(uid,username,iduser,"1")
    }


    /**
     * Sends the current noti value. Success shows nothing; on failure only an error dialog
     * appears, and noti and the toggle keep the new value.
     */
    inner class updateNotif:AsyncTask<String, Void, Int>() {
        private val dialog = ProgressDialog(this@settingsAccount)
        override fun doInBackground(vararg param: String): Int? {
            userFunctions = UserFunctions()
            var truc = 900
            synchronized(this)        {
                // retry while the request fails with a network error code
                for (i in 0 until userFunctions!!.aessayer) {
                    truc = userFunctions!!.updateNotif(uid,iduser,noti)
                    // Same temporary codes as in disablefunc: 900, 1000 and 600 are retried, and
                    // any other code is final.
                    if (truc != 900 && truc != 1000 && truc != 600) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
            }
            return truc
        }

        override fun onPreExecute() {
            this.dialog.setMessage(pleasewaitc)
            this.dialog.setCancelable(false)
            this.dialog.show()
        }

        override fun onPostExecute(truc:Int) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss()
                if(truc!=0 && truc!=1) {
                    val builder = AlertDialog.Builder(this@settingsAccount)
                    builder.setIcon(R.drawable.next)

                    if (truc == 600) {
                        builder.setTitle("Error")
                        builder.setMessage(internetpb)
                    } else if (truc == 500) {
                        builder.setTitle("INTERNET")
                        builder.setMessage(exception)
                    } else if (truc == 50) {
                        builder.setTitle("INTERNET")
                        builder.setMessage(serverpb)
                    } else {
                        builder.setTitle("INTERNET")
                        builder.setMessage(internetpb)
                    }
                    // This dialog uses a fixed "Ok" label instead of the localized ok string.
                    builder.setNegativeButton("Ok") { _, _ -> }
                    builder.create()
                    builder.show()
                }
            }
        }
    }

    /**
     * Same navigation and extras as onBackPressed, for the on-screen back control.
     */
    public fun goback(v : View?) {
        val intent = Intent(applicationContext, settings::class.java)
        intent.putExtra("notif","" + noti)
        intent.putExtra("username",""+username)
        intent.putExtra("getlangue",getlangue)
        intent.putExtra("mIsPremium",""+mIsPremium)
        startActivity(intent)
        finish()
    }

    /**
     * Opens the dashboard with "itemsel" set to "1". This screen is finished before the start
     * call, so it is not kept on the back stack.
     */
    public fun gohome(v : View?) {
        val intent = Intent(applicationContext, DashboardActivity::class.java)
        intent.putExtra("itemsel", "1")
        intent.putExtra("mIsPremium",mIsPremium)
        finish()
        startActivity(intent)
    }
    /**
     * Unlike the other navigation handlers, this opens synchronously. The progress bar set visible
     * by chatclicked is hidden once the chat is started.
     */
    public fun openchat() {
        val intent = Intent(applicationContext, Chat::class.java)
        intent.putExtra("mIsPremium",""+mIsPremium.toString())
        intent.putExtra("getlangue",getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        // If a Chat activity is already in the task, CLEAR_TOP removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }

    /**
     * Fetches the first search page. The first map in the returned list holds the status under
     * "er" and, on success, the page count under "nbPage".
     */
    inner class opensearch:AsyncTask<String, Void, ArrayList<HashMap<String,String>>>() {
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String,String>>? {
            var contactList: ArrayList<HashMap<String,String>>? = null
            synchronized(this)        {
                // retry until the server answers with a final code
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoForSearch(getlangue,param[0],param[1],param[2],param[3])
                    // The list must hold at least one entry, and that entry must carry an "er"
                    // value, or parseInt and the !! operators throw.
                    val contact = contactList!![0]
                    // Only codes 0 and 100 end the loop early. Other codes, 3 included, are
                    // retried until the attempts run out.
                    if(Integer.parseInt(contact["er"]!!) == 0) {
                        break
                    } else if (Integer.parseInt(contact["er"]!!) == 100) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String,String>>?) {
            val contact = contactList!![0]
            val error = contact["er"]!!
            if (Integer.parseInt(error) == 0) {
                val nbPage = contact["nbPage"]
                val intent = Intent(applicationContext, Searchlist::class.java)
                intent.putExtra("filtered","0")
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("getlangue",getlangue)
                intent.putExtra("nbPage",nbPage)
                // The whole list, including the first status entry, is passed to Searchlist as one
                // extra.
                intent.putExtra("contactList", contactList)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@settingsAccount)
                builder.setIcon(R.drawable.next)
                if (Integer.parseInt(error) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(error) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(error) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (Integer.parseInt(error) == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { _, _ -> }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE

            }

        }
    }

    /**
     * Loads the user's own profile and passes its fields to MyProfile.
     */
    inner class openmyprof:AsyncTask<String, Void, ArrayList<HashMap<String,String>>>() {
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String,String>>? {
            var contactList: ArrayList<HashMap<String,String>>? = null

            synchronized(this)        {
                // retry until the server answers successfully
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
                    val contact = contactList!![0]
                    // Only 0 stops the loop, so a 100 is retried on every attempt before its
                    // "Error" dialog is shown.
                    if (Integer.parseInt(contact["er"]!!) == 0) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE

        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String,String>>?) {
            val contact = contactList!![0]
            val error = contact["er"]!!
            if (Integer.parseInt(error) == 0) {
                // Every profile value comes from the first map of the result, the same map that
                // holds the status.
                val intent = Intent(applicationContext, MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("email", contact["email"])
                intent.putExtra("photo", contact["photo"])
                intent.putExtra("livingin", contact["livingin"])
                intent.putExtra("livinginc", contact["livinginc"])
                intent.putExtra("job", contact["job"])
                intent.putExtra("lookingfor", contact["lookingfor"])
                intent.putExtra("actualrel", contact["actualrel"])
                intent.putExtra("annonce", contact["annonce"])
                intent.putExtra("registered", contact["registered"])
                intent.putExtra("yeux", contact["yeux"])
                intent.putExtra("cheuveux", contact["cheuveux"])
                intent.putExtra("physique", contact["physique"])
                intent.putExtra("demenage", contact["demenage"])
                intent.putExtra("fumeur", contact["fumeur"])
                intent.putExtra("aenfants", contact["aenfants"])
                intent.putExtra("veuenfants", contact["veuenfants"])
                intent.putExtra("religion", contact["religion"])
                intent.putExtra("country", contact["country"])
                intent.putExtra("age1", contact["age1"])
                intent.putExtra("rating", contact["rating"])
                intent.putExtra("getlangue",getlangue)
                startActivity(intent)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@settingsAccount)
                builder.setIcon(R.drawable.next)
                if (Integer.parseInt(error) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(error) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(error) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { _, _ -> }
                // Both buttons only close the dialog; no retry is offered.
                builder.setNegativeButton(cancel) { _, _ -> }
                builder.create()
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE

            }

        }
    }

    /**
     * Loads the first inbox page. It differs from opensearch in calling GetInbox and in which
     * codes stop the retry loop.
     */
    inner class openinbox:AsyncTask<String, Void, ArrayList<HashMap<String,String>>>() {
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String,String>>? {
            var contactList: ArrayList<HashMap<String,String>>? = null

            synchronized(this)        {
                // retry until the server answers with a final code
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.GetInbox(param[0],param[1],param[2],param[3],getlangue)
                    val contact = contactList!![0]
                    // 0 (data returned) and 3 (shown below as an empty folder) are final; other
                    // codes, 100 included, are retried.
                    if (Integer.parseInt(contact["er"]!!) == 0) {
                        break
                    } else if (Integer.parseInt(contact["er"]!!) == 3) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String,String>>?) {
            val contact = contactList!![0]
            val error = contact["er"]!!
            if (Integer.parseInt(error) == 0) {
                val nbPage = contact["nbPage"]
                val intent = Intent(applicationContext, Inboxlist::class.java)
                // Sends "0" as the premium flag to Inboxlist no matter what mIsPremium holds.
                intent.putExtra("mIsPremium", "0")
                intent.putExtra("getlangue",getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("nbPage",nbPage)
                intent.putExtra("contactList", contactList)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, 0)
                progressBar1!!.visibility = View.INVISIBLE

            } else {
                val builder = AlertDialog.Builder(this@settingsAccount)
                builder.setIcon(R.drawable.next)
                if (Integer.parseInt(error) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(error) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(error) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (Integer.parseInt(error) == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { _, _ -> }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE

            }

        }
    }
}
