/*
 * Runs the settings hub screen and routes the user from it to other screens. onCreate reads the
 * stored user record, applies its language before inflating the layout, caches localized strings
 * and starts a socket tagged with the page "settings". The three settings buttons open
 * sub-screens, forwarding the notification text, username, language and premium flag, then finish
 * this activity. The profile, search and inbox actions run AsyncTasks that repeat a server call up
 * to userFunctions.aessayer times, one second apart. On reply code 0 they open the next screen
 * with the reply, and on other codes they show an alert built from the cached strings.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import library.DatabaseHandler
import library.ISNSocket
import library.UserFunctions

class settings : Activity() {
    /**
     * Holds "0" until onCreate replaces it with the incoming extra, or "1" when that extra is
     * absent. It is forwarded to the dashboard and to the sub-screens this activity opens.
     */
    var mIsPremium:String="0"
    /**
     * Set in onCreate from dbHandler.userDetails, which must hold at least four entries because
     * indices 1, 2 and 3 become uid, iduser and getlangue. Reading it before onCreate throws,
     * since it is lateinit.
     */
    private lateinit var user: Array<String>
    var userFunctions: UserFunctions? = null
    var username: String? = null
    var no: String? = null
    var yes: String? = null
    var notertitle: String? = null
    var notiftitle: String? = null
    var noterb1: String? = null
    var noterb2: String? = null
    var noterb3: String? = null
    var noti: String? = null
    var noterinfo: String? = null
    var rateus: String? = null
    var rateustitle: String? = null
    var deactivateinfo:String? = null
    var passwordinfo:String? = null
    var disablemyaccount: String? = null
    var disablemyaccountb: String? = null
    var dbHandler: DatabaseHandler? = null
    var lang:String? = null
    var ok:String? = null
    var dataerror:String? = null
    var exception:String? = null
    var serverpb:String? = null
    var internetpb:String? = null
    var cancel: String? = null
    var uid: String? = null
    var iduser: String? = null
    /**
     * Stored language code, used to choose the locale and passed to every server call and launched
     * screen.
     */
    var getlangue: String? = null

    /**
     * Made visible by the click handlers and onPreExecute, and hidden again on both the success
     * and the error path of each task.
     */
    var progressBar1: ProgressBar? = null
    var emptyfolder:String? = null
    protected var thetitle: TextView? = null

    var globalsettings: Button? = null
    var blockingsettings: Button? = null
    var privacysettings: Button? = null

    /**
     * Replaces the default back action by going to the dashboard with itemsel "1". finish() is
     * queued first, so this screen is off the back stack once the dashboard starts.
     */
    override fun onBackPressed() {
        val gohome = Intent(applicationContext, DashboardActivity::class.java)
        gohome.putExtra("itemsel","1")
        gohome.putExtra("mIsPremium",mIsPremium)
        finish()
        startActivity(gohome)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHandler = DatabaseHandler(applicationContext)
        // The user record is read before setContentView because the locale chosen from it must be
        // in place before the layout and getString calls resolve resources.
        user = dbHandler!!.userDetails
        uid = user[1]
        iduser = user[2]
        getlangue = user[3]
        // Compares the full locale string with the stored code. With a current value of "fr_FR"
        // and a stored value of "fr", the two differ, so the locale is set again on each create.
        val current = resources.configuration.locale.toString()
        // Apply the user's stored language when it differs from the current one
        if (current != getlangue) {
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            // Updates the base context's resources, so the getString calls later in onCreate
            // return text in the stored language.
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )
        }
        // Must come after the locale update and before any findViewById below, which return null
        // until the layout is set.
        setContentView(R.layout.settings)
        progressBar1 = findViewById<ProgressBar>(R.id.activityv)
        progressBar1!!.visibility = View.INVISIBLE
        thetitle = findViewById<TextView>(R.id.thetitle)
        thetitle!!.text = getString(R.string.settingstitle)
        globalsettings = findViewById<Button>(R.id.globalsettings)
        blockingsettings = findViewById<Button>(R.id.blockingsettings)
        privacysettings = findViewById<Button>(R.id.privacysettings)

        val intent = intent
        // Either value is null when the extra is missing. The launch methods join them with "",
        // which turns a missing value into the text "null".
        noti = intent.getStringExtra("notif")
        username = intent.getStringExtra("username")

        // When the extra is present but holds null, toString() yields "null" instead of the "1"
        // default.
        mIsPremium = if (intent.hasExtra("mIsPremium"))intent.getStringExtra("mIsPremium").toString() else "1"

        // These strings are cached after the locale change, so the tasks' alerts show them in the
        // stored language without looking up resources again.
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        cancel = getString(R.string.cancel)
        emptyfolder = getString(R.string.emptyfolder)
        userFunctions = UserFunctions()
        // Started with iduser and uid, and tagged with this page name. No reference to it is kept
        // in a field.
        val sockett = ISNSocket()
        sockett.setPage("settings")
        sockett.start(applicationContext, iduser , uid )
    }
    /**
     * Opens the account settings screen. Its View parameter matches the signature of a layout
     * onClick handler and is not used. startActivity runs before finish(), so this screen leaves
     * the back stack.
     */
    fun globalset(view:View) {
        val gohome = Intent(applicationContext, settingsAccount::class.java)
        gohome.putExtra("notif","" + noti)
        gohome.putExtra("username", username + "")
        gohome.putExtra("getlangue",getlangue)
        gohome.putExtra("mIsPremium",""+mIsPremium)
        startActivity(gohome)
        finish()
    }
    fun privacyset(view:View) {
        val gohome = Intent(applicationContext, settingsPrivacy::class.java)
        gohome.putExtra("notif","" + noti)
        gohome.putExtra("username", username + "")
        gohome.putExtra("getlangue",getlangue)
        gohome.putExtra("mIsPremium",""+mIsPremium)
        startActivity(gohome)
        finish()
    }
    /**
     * Unlike the account and privacy routes, this one also forwards uid and iduser.
     */
    fun blockingset(view:View) {
        val gohome = Intent(applicationContext, settingsBlocking::class.java)
        gohome.putExtra("notif","" + noti)
        gohome.putExtra("username", username + "")
        gohome.putExtra("getlangue",getlangue)
        gohome.putExtra("uid",uid)
        gohome.putExtra("iduser",iduser)
        gohome.putExtra("mIsPremium",""+mIsPremium)
        startActivity(gohome)
        finish()
    }
    /**
     * The bar is shown here and again in onPreExecute. The task reads getlangue, uid and iduser
     * from the activity's fields to make its request.
     */
    fun profileclicked(v: View) {
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }
    fun searchclicked(v: View) {
        progressBar1!!.visibility = View.VISIBLE
        // The arguments reach getInfoForSearch as arg[0] to arg[3], after the language.
        opensearch().execute(uid, username, iduser, "1")
    }
    /**
     * No server call is made here, so openchat hides the bar right after launching.
     */
    fun chatclicked(v: View) {
        progressBar1!!.visibility = View.VISIBLE
        openchat()
    }
    fun inboxclicked(v: View) {
        progressBar1!!.visibility = View.VISIBLE
        openinbox().execute(uid, username, iduser, "1")
    }
    /**
     * Behaves the same as onBackPressed and gohome.
     */
    fun goback(v: View) {
        val gohome = Intent(applicationContext, DashboardActivity::class.java)
        gohome.putExtra("itemsel","1")
        gohome.putExtra("mIsPremium",mIsPremium)
        finish()
        startActivity(gohome)
    }
    fun gohome(v: View) {
        val gohome = Intent(applicationContext, DashboardActivity::class.java)
        gohome.putExtra("itemsel","1")
        gohome.putExtra("mIsPremium",mIsPremium)
        finish()
        startActivity(gohome)
    }
    /**
     * Launches the chat screen directly with FLAG_ACTIVITY_CLEAR_TOP and request code 0,
     * forwarding the language, identity and premium flag.
     */
    fun openchat() {
        val deschat = Intent(applicationContext, Chat::class.java)
        deschat.putExtra("mIsPremium","" + mIsPremium.toString())
        deschat.putExtra("getlangue",getlangue)
        deschat.putExtra("username", username)
        deschat.putExtra("iduser",iduser)
        deschat.putExtra("uid",uid)
        deschat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        this.startActivityForResult(deschat, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }
    /**
     * Fetches the inbox with GetInbox and opens Inboxlist when the reply code is 0.
     */
    private inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg arg: String): ArrayList<HashMap<String, String>>? {
            var jsonarray: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                // Retry until the server answers with a final status
                for (i in 0 until userFunctions!!.aessayer) {
                    jsonarray = userFunctions!!.GetInbox(arg[0], arg[1], arg[2], arg[3], getlangue)
                    // The first map's "er" value must parse as an Int, or toInt() throws on the
                    // background thread.
                    if (jsonarray!!.get(0)["er"]!!.toInt() == 0) {
                        break
                    }
                    else if (jsonarray!!.get(0)["er"]!!.toInt() == 3) {
                        break
                    } else {
                        SystemClock.sleep(1000)
                    }
                }
            }
            return jsonarray
        }

        override fun onPostExecute(lv: ArrayList<HashMap<String, String>>?) {
            // Runs on the UI thread and reads the same "er" code again to choose between launching
            // and alerting.
            val res = lv!!.get(0)["er"]!!.toInt()
            if (res== 0) {
                // nbPage comes from the first map, while the whole list, including that first map,
                // is passed as contactList.
                val nbPage = lv!!.get(0).get("nbPage")
                val dosearchlist = Intent(applicationContext, Inboxlist::class.java)
                dosearchlist.putExtra("mIsPremium","0")
                dosearchlist.putExtra("getlangue",getlangue)
                dosearchlist.putExtra("username", username)
                dosearchlist.putExtra("iduser",iduser)
                dosearchlist.putExtra("uid",uid)
                dosearchlist.putExtra("nbPage", nbPage)
                dosearchlist.putExtra("contactList", lv)
                dosearchlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@settings.startActivityForResult(dosearchlist, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                // Maps 100 to dataerror, 500 to exception, 50 to serverpb, 3 to emptyfolder and
                // any other code to internetpb. The titles are fixed English text, while the
                // messages are localized.
                val Agemsg = AlertDialog.Builder(this@settings)
                Agemsg.setIcon(R.drawable.next)
                if (res== 100) {
                    Agemsg.setTitle("Error")
                    Agemsg.setMessage(dataerror)
                } else if (res== 500) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(exception)
                } else if (res== 50) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(serverpb)
                } else if (res== 3) {
                    Agemsg.setTitle("EMPTY FOLDER")
                    Agemsg.setMessage(emptyfolder)
                }else {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(internetpb)
                }
                // The listener is empty, so tapping OK only closes the alert.
                Agemsg.setPositiveButton(ok) { dialog, which -> }
                Agemsg.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }
    /**
     * Loads the user's own profile and, on code 0, opens MyProfile with its fields.
     */
    private inner class openmyprof() : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }
        override fun doInBackground(vararg arg: String): ArrayList<HashMap<String, String>>? {
            var jsonarray: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                // Unlike the inbox and search loops, this one stops early only on code 0. Every
                // other code, including 100, is retried after a one-second sleep.
                for (i in 0 until userFunctions!!.aessayer) {
                    // The request uses getlangue, uid and iduser from the activity's fields.
                    jsonarray = userFunctions!!.getInfoMyProfile(getlangue,uid , iduser)
                    if (jsonarray!!.get(0)["er"]!!.toInt() == 0) {
                        break
                    } else {
                        SystemClock.sleep(1000)
                    }
                }
            }
            return jsonarray
        }
        /**
         * On success, each profile key of the first map is copied unchanged into an extra of the
         * same name, and a missing key gives a null extra. The launch uses plain startActivity
         * without CLEAR_TOP, so this screen stays below MyProfile.
         */
        override fun onPostExecute(lv: ArrayList<HashMap<String, String>>?) {
            val res = lv!!.get(0)["er"]!!.toInt()
            if (res == 0) {
                val dosearchlist = Intent(applicationContext, MyProfile::class.java)
                dosearchlist.putExtra("username", username)
                dosearchlist.putExtra("iduser",iduser)
                dosearchlist.putExtra("uid",uid)
                dosearchlist.putExtra("email", lv.get(0).get("email"))
                dosearchlist.putExtra("photo", lv.get(0).get("photo"))
                dosearchlist.putExtra("livingin", lv.get(0).get("livingin"))
                dosearchlist.putExtra("livinginc", lv.get(0).get("livinginc"))
                dosearchlist.putExtra("job", lv.get(0).get("job"))
                dosearchlist.putExtra("lookingfor", lv.get(0).get("lookingfor"))
                dosearchlist.putExtra("actualrel", lv.get(0).get("actualrel"))
                dosearchlist.putExtra("annonce", lv.get(0).get("annonce"))
                dosearchlist.putExtra("registered", lv.get(0).get("registered"))
                dosearchlist.putExtra("yeux", lv.get(0).get("yeux"))
                dosearchlist.putExtra("cheuveux", lv.get(0).get("cheuveux"))
                dosearchlist.putExtra("physique", lv.get(0).get("physique"))
                dosearchlist.putExtra("demenage", lv.get(0).get("demenage"))
                dosearchlist.putExtra("fumeur", lv.get(0).get("fumeur"))
                dosearchlist.putExtra("aenfants", lv.get(0).get("aenfants"))
                dosearchlist.putExtra("veuenfants", lv.get(0).get("veuenfants"))
                dosearchlist.putExtra("religion", lv.get(0).get("religion"))
                dosearchlist.putExtra("country", lv.get(0).get("country"))
                dosearchlist.putExtra("age1", lv.get(0).get("age1"))
                dosearchlist.putExtra("rating", lv.get(0).get("rating"))
                dosearchlist.putExtra("getlangue",getlangue)
                this@settings.startActivity(dosearchlist)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val Agemsg = AlertDialog.Builder(this@settings)
                Agemsg.setIcon(R.drawable.next)
                // Uses the same code-to-message mapping as the inbox, but has no case for 3, so
                // code 3 falls to internetpb. This alert also offers a Cancel button.
                if (res == 100) {
                    Agemsg.setTitle("Error")
                    Agemsg.setMessage(dataerror)
                }
                else if (res == 500) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(exception)
                }  else if (res == 50) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(serverpb)
                }  else {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(internetpb)
                }
                Agemsg.setPositiveButton(ok) { dialog, which -> }
                Agemsg.setNegativeButton(cancel) { _, _ -> }
                Agemsg.create()
                Agemsg.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }
    /**
     * Fetches the default search results and opens Searchlist when the reply code is 0.
     */
    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }
        override fun doInBackground(vararg arg: String): ArrayList<HashMap<String, String>>? {
            var jsonarray: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                // Stops early on code 0 or 100 and retries every other code after a one-second
                // sleep, including 3.
                for (i in 0 until userFunctions!!.aessayer) {
                    jsonarray = userFunctions!!.getInfoForSearch(getlangue, arg[0], arg[1], arg[2], arg[3])
                    if (jsonarray!!.get(0)["er"]!!.toInt() == 0) {
                        break
                    } else if (jsonarray!!.get(0)["er"]!!.toInt() == 100) {
                        break
                    } else {
                        SystemClock.sleep(1000)
                    }
                }
            }
            return jsonarray
        }
        override fun onPostExecute(lv: ArrayList<HashMap<String, String>>?) {
            val res = lv!!.get(0)["er"]!!.toInt()
            if (res== 0) {
                // As in the inbox, nbPage comes from the first map and the full list is sent as
                // contactList, with filtered set to "0".
                val nbPage = lv!!.get(0).get("nbPage")
                val dosearchlist = Intent(applicationContext, Searchlist::class.java)
                dosearchlist.putExtra("filtered","0")
                dosearchlist.putExtra("username", username)
                dosearchlist.putExtra("iduser",iduser)
                dosearchlist.putExtra("uid",uid)
                dosearchlist.putExtra("getlangue",getlangue)
                dosearchlist.putExtra("nbPage", nbPage)
                dosearchlist.putExtra("contactList", lv)
                dosearchlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@settings.startActivityForResult(dosearchlist, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val Agemsg = AlertDialog.Builder(this@settings)
                Agemsg.setIcon(R.drawable.next)
                if (res== 100) {
                    Agemsg.setTitle("Error")
                    Agemsg.setMessage(dataerror)
                } else if (res == 500) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(exception)
                }  else if (res == 50) {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(serverpb)
                } else if (res == 3) {
                    Agemsg.setTitle("EMPTY FOLDER")
                    Agemsg.setMessage(emptyfolder)
                } else {
                    Agemsg.setTitle("INTERNET")
                    Agemsg.setMessage(internetpb)
                }
                // The listener is empty, so tapping OK only dismisses the alert before the bar is
                // hidden.
                Agemsg.setPositiveButton(ok) { dialog, which -> }
                Agemsg.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }
}
