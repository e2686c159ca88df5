/*
 * Shows the signed-in member's list of blocked members, fetched page by page from the server
 * through UserFunctions, and lets the user unblock a row or open a blocked member's profile.
 * onCreate copies the intent extras into companion fields, applies the requested locale, caches
 * localized messages and starts listBlocked for page 1. Scrolling to the bottom runs MoreBlocked,
 * which fetches the next page and appends it to thearray. A swiped row's delete view runs
 * RemoveBlock, and a plain tap runs openprofile. Every network task retries its call up to
 * userFunctions.aessayer times, one second apart, and reads the status from the "er" key of the
 * first returned row.
 */
package com.valretra.jtaimerais

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ListActivity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.AbsListView
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import library.UserFunctions
import org.json.JSONException

/**
 * ListActivity showing the list in android.R.id.list; it also receives scroll events on that list
 * to trigger paging.
 */
class settingsBlocking : ListActivity(), AbsListView.OnScrollListener {
    /**
     * Server page number of the blocked list. listBlocked sends it as 1, and MoreBlocked raises it
     * by one before each further request; the shown code never lowers or resets it.
     */
    private var page = 1
    var progressBar1: ProgressBar? = null
    var list: ListView? = null
    var userFunctions: UserFunctions? = null
    /**
     * Rebuilt whenever the list data changes wholesale, by listBlocked and MoreBlocked;
     * RemoveBlock keeps it and only notifies it.
     */
    var mAdapter: BlockAdapter? = null
    protected var thetitle: TextView? = null
    /**
     * Captured in onScroll and passed to setSelection after MoreBlocked rebuilds the adapter, so
     * the list keeps its place.
     */
    var FirstVisiblePosition = 0
    /**
     * Rows shown by the adapter. It is set from the first page's result, then grown by MoreBlocked
     * and shrunk by RemoveBlock, so its indexes must match the adapter's positions.
     */
    private var thearray: ArrayList<HashMap<String, String>>? = null
    /**
     * Starts as "0", but onCreate sets "1" when the incoming intent has no "mIsPremium" extra.
     */
    var mIsPremium = "0"
    /**
     * Returns to the settings screen with the same extras as goback and finishes this activity, so
     * the blocked list does not stay on the back stack.
     */
    override fun onBackPressed() {
        val inch = Intent(
            applicationContext,
            settings::class.java
        )
        // String concatenation turns a null noti into the text "null", and "$username" does the
        // same for a null username.
        inch.putExtra("notif", "" + noti)
        inch.putExtra("username", "$username")
        inch.putExtra("getlangue", getlangue)
        inch.putExtra("mIsPremium", "" + mIsPremium)
        startActivity(inch)
        finish()
    }

    /**
     * The steps must run in this order: extras first, because the locale step reads getlangue; the
     * locale before setContentView, so the layout inflates with the new resources; and the cached
     * strings before any task can show them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // These go into companion fields, so every inner task and any later instance of this
        // activity reads the values from the latest onCreate.
        username = intent.getStringExtra("username")
        iduser = intent.getStringExtra("iduser")
        uid = intent.getStringExtra("uid")
        noti = intent.getStringExtra("notif")
        getlangue = intent.getStringExtra("getlangue")
        // Example: with no extra the field becomes "1"; with the extra "0" it becomes "0".
        mIsPremium = if (intent.hasExtra("mIsPremium")) "" + intent.getStringExtra("mIsPremium") else "1"
        // Change locale settings in the app.
        val initlocal = resources.configuration.locale.toString()
        // The locale's full string is compared with the language code. Example: a current locale
        // of "fr_FR" differs from getlangue "fr", so the configuration is applied again even
        // though the language already matches.
        if (initlocal != getlangue) {
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )
        }
        setContentView(R.layout.notifications)
        progressBar1 = findViewById<ProgressBar>(R.id.activityv)
        // Hidden until a task or a click handler shows it.
        progressBar1!!.visibility = View.INVISIBLE
        thetitle = findViewById<TextView>(R.id.thetitle)
        thetitle!!.text = getString(R.string.blockingsettings)
        list = findViewById<ListView>(android.R.id.list)
        userFunctions = UserFunctions()
        // Messages are read once here into companion fields so that the task callbacks and
        // showNoInternet can use them without going back to resources.
        ok = getString(R.string.ok)
        cancel = getString(R.string.cancel)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        dataerror = getString(R.string.dataerror)
        emptyfolder = getString(R.string.emptyfolder)
        // Loads page 1. The scroll listener is attached afterwards, but onScroll also needs
        // firstVisibleItem above 0, so no further page is asked for until the user scrolls.
        listBlocked().execute()
        list!!.setOnScrollListener(this)
    }

    /*this is to load more blocked members when the user scroll down*/
    private var preLast = 0
    /**
     * Example: firstVisibleItem 10 and visibleItemCount 5 with 15 rows gives lastInScreen 15,
     * which equals the total, so one more page loads. preLast holds the last count that triggered,
     * so repeated callbacks at the same bottom do nothing until the row count changes.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastInScreen = firstVisibleItem + visibleItemCount
        if (lastInScreen == totalItemCount && preLast != lastInScreen) {
            // preLast is updated before the firstVisibleItem test, so a bottom reached while the
            // first row is still visible marks that count as handled without loading.
            preLast = lastInScreen
            /* Remembers the first visible row to restore it after the list is reloaded */
            FirstVisiblePosition = list!!.firstVisiblePosition
            if (firstVisibleItem > 0) MoreBlocked().execute()
        }
    }

    /**
     * Required by OnScrollListener; paging depends only on onScroll.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    @SuppressLint("NewApi")
    private fun showProgress(show: Boolean) {
        // Below API level 13 the bar is only shown or hidden. From that level on, the visibility
        // is set at once, the alpha fades over the platform's short animation time, and the end
        // listener sets the visibility again for the same show value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        } else {
            val shortAnimTime = resources.getInteger(
                android.R.integer.config_shortAnimTime
            )
            progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
            progressBar1!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                if (show) 1.0f else 0.0f
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
                }
            })
        }
    }

    /**
     * The four lifecycle overrides below only call super; none of them cancels a running task or
     * clears state.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Called by RemoveBlock for every result other than 1, including unreachable network and parse
     * failures.
     */
    fun showNoInternet() {
        Toast.makeText(
            applicationContext,
            internetpb, Toast.LENGTH_LONG
        ).show()
    }

    /*CLICK HANDLER: OPENS MY PROFILE*/
    fun profileclicked(view: View?) {
        // The bar shown here is hidden again by openmyprof's onPostExecute.
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    /*CLICK HANDLER: OPENS THE SEARCH LIST*/
    fun searchclicked(view: View?) {
        progressBar1!!.visibility = View.VISIBLE
        // Arguments go in the order uid, username, iduser, "1" and reach getInfoForSearch as
        // arg0[0] to arg0[3], after getlangue.
        opensearch().execute(uid, username, iduser, "1")
    }

    /*CLICK HANDLER: OPENS THE CHAT*/
    fun chatclicked(view: View?) {
        progressBar1!!.visibility = View.VISIBLE
        // openchat makes no network call; it starts the chat screen and hides the bar again right
        // away.
        openchat()
    }

    /*CLICK HANDLER: OPENS THE INBOX*/
    fun inboxclicked(view: View?) {
        progressBar1!!.visibility = View.VISIBLE
        // Same argument order as search; openinbox passes them to GetInbox and then adds
        // getlangue.
        openinbox().execute(uid, username, iduser, "1")
    }

    /*CLICK HANDLER: GOES BACK TO THE SETTINGS*/
    fun goback(view: View?) {
        // Same navigation as onBackPressed: it rebuilds the settings intent from the companion
        // fields and closes this screen.
        val inch = Intent(
            applicationContext,
            settings::class.java
        )
        inch.putExtra("notif", "" + noti)
        inch.putExtra("username", "$username")
        inch.putExtra("getlangue", getlangue)
        inch.putExtra("mIsPremium", "" + mIsPremium)
        startActivity(inch)
        finish()
    }

    /*CLICK HANDLER: GOES TO THE DASHBOARD*/
    fun gohome(view: View?) {
        // Opens the dashboard with no extras and finishes this activity.
        val intent2 = Intent(
            applicationContext,
            DashboardActivity::class.java
        )
        startActivity(intent2)
        finish()
    }

    /*THIS FUNCTION IS USED WHEN CLICKING ON A BLOCKED USER*/
    protected inner class openprofile : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * Calls getInfoProfile up to aessayer times with a one-second pause between tries,
         * stopping early when "er" is 0 or 100. If no attempt runs, the result stays null.
         */
        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            // The lock is this task object, and each click creates a new task, so this block does
            // not order two separate tasks against each other.
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoProfile(
                        getlangue, uid,
                        iduser, arg0[0], arg0[1], arg0[2]
                    )
                    val mm = contactList!![0]
                    // Integer.parseInt throws NumberFormatException when "er" is missing or not
                    // numeric.
                    if (Integer.parseInt(mm["er"]) == 0) break
                    if (Integer.parseInt(mm["er"]) == 100) break
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        /**
         * "er" 0 opens Profile with the first row's fields copied into extras; 600 shows the
         * no-internet message; any other code, 100 included, shows a generic retry message.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]) == 0) {
                val inch = Intent(
                    applicationContext,
                    Profile::class.java
                )
                inch.putExtra("getlangue", getlangue)
                inch.putExtra("username", username)
                inch.putExtra("iduser", iduser)
                inch.putExtra("uid", uid)
                // "ilotr" and the following keys are read from the first row only; a missing key
                // gives a null extra.
                inch.putExtra("ilotr", contactList!![0]["ilotr"])
                inch.putExtra("ulotr", contactList!![0]["ulotr"])
                inch.putExtra("photo", contactList!![0]["photo"])
                inch.putExtra("job", contactList!![0]["job"])
                inch.putExtra("lookingfor", contactList!![0]["lookingfor"])
                inch.putExtra("actualrel", contactList!![0]["actualrel"])
                inch.putExtra("annonce", contactList!![0]["annonce"])
                inch.putExtra("annonce2", contactList!![0]["annonce2"])
                inch.putExtra("registered", contactList!![0]["registered"])
                inch.putExtra("yeux", contactList!![0]["yeux"])
                inch.putExtra("cheuveux", contactList!![0]["cheuveux"])
                inch.putExtra("physique", contactList!![0]["physique"])
                inch.putExtra("demenage", contactList!![0]["demenage"])
                inch.putExtra("fumeur", contactList!![0]["fumeur"])
                inch.putExtra("aenfants", contactList!![0]["aenfants"])
                inch.putExtra("veuenfants", contactList!![0]["veuenfants"])
                inch.putExtra("religion", contactList!![0]["religion"])
                inch.putExtra("country", contactList!![0]["country"])
                inch.putExtra("age1", contactList!![0]["age1"])
                inch.putExtra("rating", contactList!![0]["rating"])
                inch.putExtra("lastseen", contactList!![0]["lastseen"])
                inch.putExtra("indice", contactList!![0]["indice"])
                inch.putExtra("indicet", contactList!![0]["indicet"])
                inch.putExtra("astro", contactList!![0]["astro"])
                startActivity(inch)
                progressBar1!!.visibility = View.INVISIBLE
            } else if (Integer.parseInt(contactList!![0]["er"]) == 600) {
                // Both dialogs have only an OK button that does nothing, and the progress bar is
                // hidden after each.
                val alertDialog = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog.setIcon(R.drawable.next)
                alertDialog.setMessage(internetpb)
                alertDialog.setPositiveButton(
                    ok
                ) { dialog, which -> }
                // Showing Alert Message
                alertDialog.show()
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog2 = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog2.setIcon(R.drawable.next)
                alertDialog2.setMessage("a problem occured, try again!")
                alertDialog2.setPositiveButton(
                    ok
                ) { dialog, which -> }
                // Showing Alert Message
                alertDialog2.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /*LOADS MY PROFILE AND OPENS IT*/
    protected inner class openmyprof : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * Retries getInfoMyProfile and stops early only on "er" 0. An error such as 100 is
         * therefore retried until the attempts run out, and the last answer is shown.
         */
        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoMyProfile(
                        getlangue, uid,
                        iduser
                    )
                    if (Integer.parseInt(contactList!![0]["er"]) == 0) break
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        /**
         * On "er" 0, MyProfile opens with the first row's fields. Otherwise one dialog maps the
         * code: 100 gives a data error with the title "Error", 500 an exception message, 50 a
         * server problem, and any other code the no-internet text.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]) == 0) {
                val inch = Intent(
                    applicationContext,
                    MyProfile::class.java
                )
                inch.putExtra("username", username)
                inch.putExtra("iduser", iduser)
                inch.putExtra("uid", uid)
                inch.putExtra("email", contactList!![0]["email"])
                inch.putExtra("photo", contactList!![0]["photo"])
                inch.putExtra("livingin", contactList!![0]["livingin"])
                inch.putExtra("livinginc", contactList!![0]["livinginc"])
                inch.putExtra("job", contactList!![0]["job"])
                inch.putExtra("lookingfor", contactList!![0]["lookingfor"])
                inch.putExtra("actualrel", contactList!![0]["actualrel"])
                inch.putExtra("annonce", contactList!![0]["annonce"])
                inch.putExtra("registered", contactList!![0]["registered"])
                inch.putExtra("yeux", contactList!![0]["yeux"])
                inch.putExtra("cheuveux", contactList!![0]["cheuveux"])
                inch.putExtra("physique", contactList!![0]["physique"])
                inch.putExtra("demenage", contactList!![0]["demenage"])
                inch.putExtra("fumeur", contactList!![0]["fumeur"])
                inch.putExtra("aenfants", contactList!![0]["aenfants"])
                inch.putExtra("veuenfants", contactList!![0]["veuenfants"])
                inch.putExtra("religion", contactList!![0]["religion"])
                inch.putExtra("country", contactList!![0]["country"])
                inch.putExtra("age1", contactList!![0]["age1"])
                inch.putExtra("rating", contactList!![0]["rating"])
                inch.putExtra("getlangue", getlangue)
                startActivity(inch)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog2 = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog2.setIcon(R.drawable.next)

                // Setting Dialog Message
                if (Integer.parseInt(contactList!![0]["er"]) == 100) {
                    alertDialog2.setTitle("Error")
                    alertDialog2.setMessage(dataerror)
                } else if (Integer.parseInt(contactList!![0]["er"]) == 500) {
                    alertDialog2.setMessage(exception)
                } else if (Integer.parseInt(contactList!![0]["er"]) == 50) {
                    alertDialog2.setMessage(serverpb)
                } else alertDialog2.setMessage(internetpb)

                // Setting OK Button
                alertDialog2.setPositiveButton(
                    ok
                ) { dialog, which -> }
                // Both buttons only close the dialog; nothing is retried.
                alertDialog2.setNegativeButton(
                    cancel
                ) { dialog, which -> }
                alertDialog2.create()
                alertDialog2.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /*OPENS THE CHAT*/
    fun openchat() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing Chat in the task and closes the screens above
        // it. Request code 0 is used, and this activity does not override onActivityResult.
        val inch = Intent(
            applicationContext,
            Chat::class.java
        )
        inch.putExtra("mIsPremium", "" + mIsPremium.toString())
        inch.putExtra("getlangue", getlangue)
        inch.putExtra("username", username)
        inch.putExtra("iduser", iduser)
        inch.putExtra("uid", uid)
        inch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(inch, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }

    /*LOADS THE INBOX AND OPENS IT*/
    protected inner class openinbox : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * Returns at once on "er" 0 or 3. Any other status is retried after one second until the
         * attempts run out.
         */
        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            var conatacts: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    conatacts = userFunctions!!.GetInbox(
                        arg0[0],
                        arg0[1],
                        arg0[2],
                        arg0[3],
                        getlangue
                    )
                    if (Integer.parseInt(conatacts!![0]["er"]) == 0) return conatacts
                    if (Integer.parseInt(conatacts!![0]["er"]) == 3) return conatacts
                    SystemClock.sleep(1000)
                }
            }
            return conatacts
        }

        /**
         * "er" is read through toString, so a missing key becomes the text "null" and parseInt
         * throws NumberFormatException.
         */
        override fun onPostExecute(result: ArrayList<HashMap<String, String>>?) {
            val er = Integer.parseInt(
                result!![0]["er"].toString()
            )
            if (er == 0) {
                // nbPage and the whole result list go to Inboxlist, the list as a Serializable
                // extra, so that screen starts with page data already loaded. The mIsPremium extra
                // is the fixed "0" here, not the field.
                val nb = result!![0]["nbPage"]
                val inch = Intent(
                    applicationContext,
                    Inboxlist::class.java
                )
                inch.putExtra("mIsPremium", "0")
                inch.putExtra("getlangue", getlangue)
                inch.putExtra("username", username)
                inch.putExtra("iduser", iduser)
                inch.putExtra("uid", uid)
                inch.putExtra("nbPage", nb)
                inch.putExtra("contactList", result)
                inch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(inch, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog2 = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog2.setIcon(R.drawable.next)

                // Setting Dialog Message
                if (er == 100) {
                    alertDialog2.setTitle("Error")
                    alertDialog2.setMessage(dataerror)
                } else if (er == 500) {
                    alertDialog2.setMessage(exception)
                } else if (er == 50) {
                    alertDialog2.setMessage(serverpb)
                } else if (er == 3) {
                    alertDialog2.setMessage(emptyfolder)
                } else alertDialog2.setMessage(internetpb)

                // Setting OK Button
                alertDialog2.setPositiveButton(
                    ok
                ) { dialog, which -> }
                alertDialog2.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /*LOADS THE SEARCH LIST AND OPENS IT*/
    inner class opensearch : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        /**
         * Retries getInfoForSearch and stops early on "er" 0 or 100. The arguments keep the order
         * given by searchclicked.
         */
        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoForSearch(
                        getlangue, arg0[0],
                        arg0[1], arg0[2], arg0[3]
                    )
                    val mm = contactList!![0]
                    if (Integer.parseInt(mm["er"]) == 0) break
                    if (Integer.parseInt(mm["er"]) == 100) break
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            // On success Searchlist gets "filtered" set to "0", nbPage from the first row and the
            // full result list.
            if (Integer.parseInt(contactList!![0]["er"]) == 0) {
                val nbPage = contactList!![0]["nbPage"]
                val inch = Intent(
                    applicationContext,
                    Searchlist::class.java
                )
                inch.putExtra("filtered", "0")
                inch.putExtra("username", username)
                inch.putExtra("iduser", iduser)
                inch.putExtra("uid", uid)
                inch.putExtra("getlangue", getlangue)
                inch.putExtra("nbPage", nbPage)
                inch.putExtra("contactList", contactList)
                inch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(inch, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                // Showing Alert Message
                val alertDialog2 = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog2.setIcon(R.drawable.next)
                // 100, 500, 50 and 3 each map to their cached message, and any other code gets the
                // no-internet text. Since 3 does not stop the retry loop, it appears only as the
                // final attempt's answer.
                if (Integer.parseInt(contactList!![0]["er"]) == 100) {
                    alertDialog2.setMessage(dataerror)
                } else if (Integer.parseInt(contactList!![0]["er"]) == 500) {
                    alertDialog2.setMessage(exception)
                } else if (Integer.parseInt(contactList!![0]["er"]) == 50) {
                    alertDialog2.setMessage(serverpb)
                } else if (Integer.parseInt(contactList!![0]["er"]) == 3) {
                    alertDialog2.setMessage(emptyfolder)
                } else {
                    alertDialog2.setMessage(internetpb)
                }
                alertDialog2.setPositiveButton(
                    ok
                ) { dialog, which -> }
                alertDialog2.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Loads the first page and builds the list, the adapter, the swipe detector and the row click
     * handler.
     */
    protected inner class listBlocked : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        /**
         * Replaces the shared userFunctions field from the background thread before retrying.
         */
        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            userFunctions = UserFunctions()
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    contactList = userFunctions!!.listBlocked(
                        getlangue, uid,
                        iduser, page
                    )
                    val mm = contactList!![0]
                    // 222, 0 and 3 end the retries; any other code is tried again after one
                    // second.
                    if (Integer.parseInt(mm["er"]) == 222) break
                    if (Integer.parseInt(mm["er"]) == 0) break
                    if (Integer.parseInt(mm["er"]) == 3) break
                    SystemClock.sleep(1000)
                }
            }
            return contactList
        }

        override fun onPreExecute() {
            showProgress(true)
        }

        /**
         * Of the three outcomes, "er" 0 fills the list, 222 shows the empty-folder message, and
         * any other code, 3 included, shows the no-internet dialog.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            if (Integer.parseInt(contactList!![0]["er"]) == 0) {
                thearray = contactList
                if (Integer.parseInt(contactList!![0]["er"]) == 600) {
                    val alertDialog = AlertDialog.Builder(
                        this@settingsBlocking
                    )
                    alertDialog.setIcon(R.drawable.connected)
                    alertDialog.setMessage(getString(R.string.internetpb))
                    // Showing Alert Message
                    alertDialog.setPositiveButton("ok") { dialog, which -> }
                    alertDialog.show()
                } else {
                    // The adapter is built from thearray itself, and opened is reallocated all
                    // zero with one entry per row.
                    mAdapter = BlockAdapter(this@settingsBlocking, thearray)
                    list!!.adapter = mAdapter
                    opened = IntArray(mAdapter!!.count)

                    // Swipe detection on the rows: a swiped row shows its delete button
                    val detector = SwipeDetector(list, mAdapter as Adapter)
                    // The same detector object serves the touch listener and is read by the click
                    // handler below, so a click sees the swipe state left by the touch that caused
                    // it.
                    list!!.setOnTouchListener(detector)
                    list!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View, position: Int, id: Long
                        ) {
                            val supprimer = view
                                .findViewById<RelativeLayout>(R.id.supprimer)
                            actualpos = position
                            // A profile opens unless GetswipeID() is 1, or it is 2 with
                            // GetPosition() on this row. Example: after a swipe with ID 2 at row
                            // 4, tapping row 4 wires the delete view, while tapping row 6 opens
                            // row 6's profile.
                            if (detector.GetswipeID() != 1 && (detector.GetswipeID() != 2 || detector.GetPosition() != actualpos)) {
                                val ilotrr = (view
                                    .findViewById<View>(R.id.ilotr) as TextView).text.toString()
                                val usernamee = (view
                                    .findViewById<View>(R.id.username) as TextView).text.toString()
                                var pp = (view
                                    .findViewById<View>(R.id.ph) as TextView).text.toString()
                                // The "ph" text is remapped before it is sent: "1" becomes "2",
                                // "2" becomes "3", "3" becomes "1", and other numbers pass
                                // unchanged. A non-numeric value throws NumberFormatException.
                                if (Integer.parseInt(pp) == 1) pp = "2" else if (Integer.parseInt(pp) == 2) pp =
                                    "3" else if (Integer.parseInt(pp) == 3) pp = "1"
                                // The values are read from the row's own TextViews rather than
                                // from thearray, and reach getInfoProfile as arg0[0] to arg0[2].
                                openprofile().execute(ilotrr, usernamee, pp)
                            }
                            if (detector.GetswipeID() == 2 && detector.GetPosition() == actualpos && supprimer != null) {
                                // The delete view gets its click handler only during this tap, so
                                // the RemoveBlock request starts on a later tap of that view, with
                                // the position captured now.
                                supprimer.setOnClickListener {
                                    RemoveBlock(position).execute()
                                }
                            }
                        }
                    })
                }
            } else if (Integer.parseInt(contactList!![0]["er"]) == 222) {
                // The empty-list message has no buttons; it is dismissed by touching outside it or
                // by pressing back.
                val alertDialog = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog.setMessage(emptyfolder)
                alertDialog.show()
            } else {
                val alertDialog = AlertDialog.Builder(
                    this@settingsBlocking
                )
                alertDialog.setIcon(R.drawable.connected)
                alertDialog.setMessage(getString(R.string.internetpb))
                // Showing Alert Message
                alertDialog.setPositiveButton(
                    ok
                ) { dialog, which -> }
                alertDialog.show()
            }
            showProgress(false)
        }
    }

    protected inner class MoreBlocked : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            showProgress(true)
        }

        override fun doInBackground(vararg arg0: String?): ArrayList<HashMap<String, String>>? {
            var conatacts: ArrayList<HashMap<String, String>>? = null
            // The page advances before the request whatever its result, so after a failure the
            // next scroll asks for the following page.
            page++
            userFunctions = UserFunctions()
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    conatacts = userFunctions!!.listBlocked(
                        getlangue, uid,
                        iduser, page
                    )
                    // A null or empty answer skips both the status check and the one-second pause,
                    // so the next attempt follows at once.
                    if (conatacts != null) {
                        if (conatacts!!.size > 0) {
                            val mm = conatacts!![0]
                            if (Integer.parseInt(mm["er"]) == 0) break
                            if (Integer.parseInt(mm["er"]) == 3) break
                            SystemClock.sleep(1000)
                        }
                    }
                }
            }
            return conatacts
        }

        /**
         * A null or empty result changes nothing. "er" 0 appends the rows when "lo" is above 0,
         * and any other code, 3 included, shows the no-internet dialog.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            if (contactList != null && contactList!!.size > 0) {
                if (Integer.parseInt(contactList!![0]["er"]) == 0) {
                    if (Integer.parseInt(contactList!![0]["er"]) == 600) {
                        val alertDialog = AlertDialog.Builder(
                            this@settingsBlocking
                        )
                        alertDialog.setIcon(R.drawable.connected)
                        alertDialog.setMessage(getString(R.string.internetpb))
                        // Showing Alert Message
                        alertDialog.setNegativeButton("ok") { dialog, which -> }
                        alertDialog.show()
                    } else if (Integer.parseInt(contactList!![0]["lo"]) > 0) {
                        val line: Int = contactList!!.size
                        for (a in 0 until line) {
                            // Every row of the page is appended, the first row with its status
                            // keys included, in server order.
                            thearray!!.add(contactList!![a])
                        }
                        // The adapter is rebuilt over the grown thearray and the list jumps back
                        // to the row saved in onScroll. Example: if row 12 was first on screen,
                        // row 12 is first again after the reload.
                        mAdapter = BlockAdapter(this@settingsBlocking, thearray)
                        list!!.adapter = mAdapter
                        mAdapter!!.notifyDataSetChanged()
                        list!!.setSelection(FirstVisiblePosition)
                        // Row sizes have changed, so opened is reallocated and any open-row state
                        // from before is dropped.
                        opened = IntArray(mAdapter!!.count)
                        val detector =
                            SwipeDetector(list, mAdapter as Adapter)
                        list!!.setOnTouchListener(detector)
                        // Same click rules as in listBlocked. They are attached again because the
                        // detector is recreated over the new adapter.
                        list!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                            override fun onItemClick(
                                parent: AdapterView<*>?,
                                view: View, position: Int, id: Long
                            ) {
                                val supprimer =
                                    view.findViewById<RelativeLayout>(R.id.supprimer)
                                actualpos = position
                                if (detector.GetswipeID() != 1 && (detector.GetswipeID() != 2 || detector.GetPosition() != actualpos)) {
                                    val ilotrr = (view
                                        .findViewById<View>(R.id.ilotr) as TextView).text.toString()
                                    val usernamee = (view
                                        .findViewById<View>(R.id.username) as TextView).text.toString()
                                    var pp = (view
                                        .findViewById<View>(R.id.ph) as TextView).text.toString()
                                    if (Integer.parseInt(pp) == 1) pp = "2" else if (Integer.parseInt(pp) == 2) pp =
                                        "3" else if (Integer.parseInt(pp) == 3) pp = "1"
                                    openprofile().execute(ilotrr, usernamee, pp)
                                }
                                if (detector.GetswipeID() == 2 && detector.GetPosition() == actualpos && supprimer != null) {
                                    supprimer.setOnClickListener {
                                        RemoveBlock(position).execute()
                                    }
                                }
                            }
                        })
                    }
                } else {
                    val alertDialog = AlertDialog.Builder(
                        this@settingsBlocking
                    )
                    alertDialog.setIcon(R.drawable.connected)
                    alertDialog.setMessage(getString(R.string.internetpb))
                    // Showing Alert Message
                    alertDialog.setPositiveButton(
                        "ok"
                    ) { dialog, which -> }
                    alertDialog.show()
                }
            }
            showProgress(false)
        }
    }

    /*REMOVES THE SELECTED USER FROM THE BLOCKED LIST*/
    inner class RemoveBlock(private val pos: Int) : AsyncTask<Void?, Int?, Int>() {
        /**
         * The bar stays visible until onPostExecute or onCancelled.
         */
        override fun onPreExecute() {
            showProgress(true)
        }

        override fun doInBackground(vararg arg0: Void?): Int {
            // Result codes: 8 stays when parsing throws a caught exception, 3 means isreachible
            // returned false, and otherwise "er" gives 1 when it is non-zero and 0 when it is
            // zero.
            var cc = 8
            userFunctions = UserFunctions()
            // The reachability check runs on the background thread before thearray is read.
            val reachable = userFunctions!!.isreachible()
            // pos is the row whose delete button was wired, whatever row was tapped since.
            val il = thearray!![pos]["il"]
            if (reachable) {
                // Only the "il" value of the stored row is sent, with uid and iduser.
                val json = userFunctions!!.RemoveBlock(uid, iduser, il)
                try {
                    // org.json's getString throws JSONException when "er" is missing, and a null
                    // json causes a NullPointerException; both are caught and leave cc at 8.
                    if (json.getString("er") != null) {
                        val res = json.getString("er")
                        // Example: "er" "0" gives 0, "2" gives 1. A non-numeric "er" throws
                        // NumberFormatException, which neither catch handles.
                        cc = if (Integer.parseInt(res) != 0) 1 else 0
                    } else cc = 0
                } catch (e: NullPointerException) {
                } catch (e: JSONException) {
                }
            } else cc = 3
            return cc
        }

        /**
         * The row is removed only for 1; 0, 3 and 8 all end in the no-internet toast with the list
         * unchanged.
         */
        override fun onPostExecute(cc: Int) {
            if (cc == 1) {
                // pos indexes thearray, the same list the adapter was built from, so the
                // removed row and the removed data stay in line.
                thearray!!.removeAt(pos)
                // The adapter is set again and then notified, and opened is reallocated to the new
                // row count, so all row state resets after a removal.
                list!!.adapter = mAdapter
                mAdapter!!.notifyDataSetChanged()
                opened = IntArray(mAdapter!!.count)
            } else showNoInternet()
            showProgress(false)
        }

        /**
         * Keeps the bar from staying on screen when the task is cancelled before onPostExecute.
         */
        override fun onCancelled() {
            showProgress(false)
        }
    }

    /**
     * Static state shared by every instance of this activity and by its inner tasks; each onCreate
     * overwrites it.
     */
    companion object {
        private var uid: String? = null
        private var iduser: String? = null
        private var username: String? = null
        /**
         * One entry per adapter row, reallocated all zero each time the adapter is rebuilt or a
         * row is removed.
         */
        var opened: IntArray? = null
        /**
         * Position of the last tapped row.
         */
        var actualpos = 0
        private var getlangue: String? = null
        /**
         * Only forwarded back to the settings screen as the "notif" extra.
         */
        private var noti: String? = null
        /**
         * These localized messages are filled in onCreate and stay null until it has run.
         */
        private var ok: String? = null
        private var cancel: String? = null
        private var serverpb: String? = null
        private var exception: String? = null
        private var internetpb: String? = null
        private var dataerror: String? = null
        private var emptyfolder: String? = null
    }
}
