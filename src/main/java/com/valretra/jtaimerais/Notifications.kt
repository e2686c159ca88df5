/*
 * Shows a paged list of notifications for the user named by the uid and iduser extras. From it the
 * user can open a sender's profile, delete a row after a swipe, or go to search, inbox, chat,
 * their own profile or home. onCreate copies the identity and language extras into companion
 * fields, switches the resources locale when needed, caches the alert strings and starts
 * listNotifications, which fetches page 1 and wires the adapter, SwipeDetector and item click
 * handler. Scrolling to the end runs MoreNotifications to append the next page to thearray, and a
 * delete runs DeleteNotification on the row at actualpos. Each task retries its UserFunctions call
 * up to aessayer times, one second apart, and branches on the integer in the first result map's
 * "er" key.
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
 * Registers itself as the list's scroll listener so that reaching the bottom row can trigger the
 * next page load.
 */
class Notifications : ListActivity(), AbsListView.OnScrollListener {
    protected lateinit var thetitle: TextView
    lateinit var progressBar1: ProgressBar
    lateinit var list: ListView
    lateinit var userFunctions: UserFunctions
    lateinit var mAdapter: NotifAdapter
    /**
     * Holds the list's first visible row from the moment a page load is triggered, so that after
     * the adapter is rebuilt the list can scroll back to where the user was rather than to the
     * top.
     */
    var firstVisiblePosition = 0
    /**
     * Only read in openchat, where it is sent to Chat as the "mIsPremium" extra in string form.
     */
    var mIsPremium0 = 0
    /**
     * Stores the bottom index that last started a page load. Later scroll callbacks for the same
     * bottom index therefore do not start the same load again.
     */
    private var preLast = 0
    /**
     * Holds the rows backing the adapter. listNotifications replaces it with page 1,
     * MoreNotifications appends later pages to it and DeleteNotification removes the row at
     * actualpos.
     */
    private var thearray = arrayListOf<HashMap<String, String>>()
    /**
     * Holds the server page number to request. It starts at 1 and MoreNotifications increments it
     * before each follow-up request.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // The extras go into companion fields rather than instance fields, so the inner AsyncTasks
        // and later instances of this activity read the same values.
        username = intent.getStringExtra("username")
        iduser = intent.getStringExtra("iduser")
        uid = intent.getStringExtra("uid")
        getlangue = intent.getStringExtra("getlangue")
        val res = resources
        // Compares the current locale's string form, for example "fr_FR", with the requested
        // language. The configuration is rewritten only when the two differ.
        val getlang = res.configuration.locale.toString()
        if (getlang != getlangue) {
            val myLocale = Locale(getlangue)
            Locale.setDefault(myLocale)
            val conf = Configuration()
            conf.locale = myLocale
            // Updating the base resources before setContentView makes the layout inflation and the
            // getString calls below resolve in the requested language.
            baseContext.resources.updateConfiguration(
                conf,
                baseContext.resources.displayMetrics
            )
        }
        setContentView(R.layout.notifications)
        progressBar1 = findViewById(R.id.activityv)
        progressBar1.visibility = View.INVISIBLE
        thetitle = findViewById(R.id.thetitle)
        thetitle.text = "Notifications"
        list = findViewById(android.R.id.list)
        userFunctions = UserFunctions()
        // Caches the localized alert texts in companion fields so that the tasks' onPostExecute
        // methods can build dialogs without looking them up again.
        ok = getString(R.string.ok)
        cancel = getString(R.string.cancel)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        dataerror = getString(R.string.dataerror)
        emptyfolder = getString(R.string.emptyfolder)
        // The first page load starts before the scroll listener is attached, and userFunctions
        // must already exist at that point.
        listNotifications().execute()
        list.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    /**
     * Triggers the next page when the bottom visible row is the adapter's last row. Example: with
     * firstVisibleItem 12, visibleItemCount 8 and totalItemCount 20, currentLastItem is 20 and
     * equals the total. If preLast was not already 20, it is set to 20 and MoreNotifications runs.
     */
    override fun onScroll( lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val currentLastItem = firstVisibleItem + visibleItemCount
        if (currentLastItem == totalItemCount) {
            if (preLast != currentLastItem) {
                preLast = currentLastItem
                firstVisiblePosition = list.firstVisiblePosition
                // When the first visible row is 0, the whole list fits on screen, so no further
                // page is fetched.
                if (firstVisibleItem > 0) {
                    MoreNotifications().execute()
                }
            }
        }
    }

    private fun showProgress(show: Boolean) {
        // On API 13 and above, fades the progress bar's alpha to 1 or 0 over the platform's short
        // animation time. On older versions it only toggles visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime =
                resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // Sets visibility before the fade starts so that a fade-in is actually seen. The
            // listener sets it again when the animation ends.
            progressBar1.visibility = if (show) View.VISIBLE else View.INVISIBLE
            progressBar1.animate().setDuration(shortAnimTime).alpha(
                    (if (show) 1 else 0).toFloat()
                )
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        progressBar1.visibility =
                            if (show) View.VISIBLE else View.INVISIBLE
                    }
                })
        } else {
            progressBar1.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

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
     * Shows the cached internetpb text as a long toast. DeleteNotification uses it for every
     * result that did not remove the row.
     */
    fun showNoInternet() {
        Toast.makeText(
            applicationContext,
            internetpb,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * These handlers take a View so they can act as click callbacks. Each one shows the progress
     * bar before starting its task or activity.
     */
    fun profileclicked(v: View?) {
        progressBar1.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    fun searchclicked(v: View?) {
        progressBar1.visibility = View.VISIBLE
        // The four strings become param[0] to param[3] of opensearch, in the order uid, username,
        // iduser, "1".
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        progressBar1.visibility = View.VISIBLE
        openchat()
    }

    fun inboxclicked(v: View?) {
        progressBar1.visibility = View.VISIBLE
        openinbox().execute(uid, username, iduser, "1")
    }

    fun goback(v: View?) {
        finish()
    }

    /**
     * Opens the dashboard and finishes this activity, so that Back does not return to the
     * notifications.
     */
    fun gohome(v: View?) {
        startActivity(Intent(applicationContext, DashboardActivity::class.java))
        finish()
    }

    /**
     * Passes the identity, language and premium extras on to Chat. The request code 0 is used for
     * every activity started for a result in this class.
     */
    fun openchat() {
        val intent = Intent(applicationContext, Chat::class.java)
        intent.putExtra("mIsPremium", "" + mIsPremium0.toString())
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
        progressBar1.visibility = View.INVISIBLE
    }

    @SuppressLint("StaticFieldLeak")
    inner class MoreNotifications() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            showProgress(true)
        }

        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null
                // page is incremented before the request and is not rolled back, so every trigger
                // asks for the next page number.
                page++
                userFunctions = UserFunctions()
                // Retries up to aessayer times. The loop stops early when "er" is 0 or 3 and
                // otherwise waits one second between tries. A null or empty result skips the wait
                // and retries straight away.
                for (i in 0 until userFunctions.aessayer) {
                    contactList = userFunctions.listNotifications(
                        getlangue!!, uid, iduser, page
                    )
                    if (contactList != null) {
                        if (contactList!!.size > 0) {
                            val unElement = contactList!!.get(0)
                            if (Integer.parseInt(unElement["er"]!!) == 0) break
                            if (Integer.parseInt(unElement["er"]!!) == 3) break
                            SystemClock.sleep(1000)
                        }
                    }
                }
                return contactList
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            if (contactList != null) {
                if (contactList.size > 0) {
                    // Only an "er" of 0 reaches the append path. For any other value in a
                    // non-empty result, the else branch shows the connection alert.
                    if (Integer.parseInt(contactList[0]["er"]!!) == 0) {
                        if (Integer.parseInt(contactList[0]["er"]!!) == 600) {
                            val alert = AlertDialog.Builder(this@Notifications)
                            alert.setIcon(R.drawable.connected)
                            alert.setTitle("INTERNET")
                            alert.setMessage(getString(R.string.internetpb))
                            alert.setNegativeButton(
                                "ok"
                            ) { dialog, whichButton -> }
                            alert.show()
                        } else {
                            // Rows are appended only when the "lo" field of the first map is above
                            // zero.
                            if (Integer.parseInt(contactList[0]["lo"]!!) > 0) {
                                for (i in contactList.indices) {
                                    thearray.add(contactList[i])
                                }

                                // Builds a new adapter over the enlarged thearray. Setting the
                                // adapter sends the list back to the top, so setSelection then
                                // restores the row saved in onScroll.
                                mAdapter = NotifAdapter(this@Notifications, thearray)
                                list.adapter = mAdapter
                                mAdapter.notifyDataSetChanged()
                                list.setSelection(firstVisiblePosition)
                                // opened is reset to one zero per row, so its size always matches
                                // the adapter's row count after a rebuild.
                                opened = IntArray(mAdapter.count)
                                val detector = SwipeDetector(list, mAdapter)
                                list.setOnTouchListener(detector)
                                list.onItemClickListener =
                                    object : AdapterView.OnItemClickListener {
                                        override fun onItemClick(
                                            parent: AdapterView<*>?,
                                            view: View,
                                            position: Int,
                                            id: Long,
                                        ) {
                                            val delete =
                                                view.findViewById<RelativeLayout>(R.id.supprimer)
                                            actualpos = position
                                            // Opens the tapped profile unless the detector reports
                                            // swipe ID 1, or swipe ID 2 on this same row. Example:
                                            // after a swipe ID 2 on row 4, tapping row 4 skips the
                                            // profile and tapping row 5 opens it.
                                            if (detector.GetswipeID() != 1
                                                &&
                                                (
                                                        detector.GetswipeID() != 2
                                                                ||
                                                                detector.GetPosition() != actualpos
                                                        )
                                            ) {
                                                val sIlotr =
                                                    view.findViewById<TextView>(R.id.ilotr).text.toString()
                                                val sUsername =
                                                    view.findViewById<TextView>(R.id.username).text.toString()
                                                var sPh =
                                                    view.findViewById<TextView>(R.id.ph).text.toString()
                                                // Maps the row's ph value 1 to "2", 2 to "3" and 3
                                                // to "1", and leaves any other number unchanged. The
                                                // result is passed to getInfoProfile as its last
                                                // argument.
                                                if (Integer.parseInt(sPh) == 1) sPh = "2" else if (
                                                        Integer.parseInt(sPh) == 2
                                                ) {
                                                    sPh = "3"
                                                } else if (Integer.parseInt(sPh) == 3) {
                                                    sPh = "1"
                                                }
                                                openprofile().execute(sIlotr, sUsername, sPh)
                                            }
                                            // Only a swipe ID of 2 on the tapped row arms its
                                            // delete button. DeleteNotification later reads
                                            // actualpos, so it acts on this row unless another tap
                                            // changes actualpos first.
                                            if (detector.GetswipeID() == 2
                                            ) {
                                                if (detector.GetPosition() == actualpos) {
                                                    if (delete != null)
                                                        delete.setOnClickListener(
                                                            object :
                                                                View.OnClickListener {
                                                                override fun onClick(v: View) {
                                                                    DeleteNotification().execute()
                                                                }
                                                            })
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    } else {
                        val alert = AlertDialog.Builder(this@Notifications)
                        alert.setIcon(R.drawable.connected)
                        alert.setTitle("INTERNET")
                        alert.setMessage(getString(
                                    R.string.internetpb))
                        alert.setPositiveButton(
                            "ok"
                        ) { dialog, whichButton -> }
                        alert.show()
                    }
                }
            }
            showProgress(false)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class openprofile() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            synchronized(this) {
                var lesinfos = arrayListOf<HashMap<String, String>>()
                // Stops retrying when "er" is 0 or 100. The first map is read without a size
                // check, so the call must return at least one map.
                for (i in 0 until userFunctions.aessayer) {
                    lesinfos = userFunctions.getInfoProfile(
                        getlangue,
                        uid,
                        iduser,
                        param[0],
                        param[1],
                        param[2]
                    )
                    if (Integer.parseInt(lesinfos[0]["er"]!!) == 0) break
                    if (Integer.parseInt(lesinfos[0]["er"]!!) == 100) break
                    SystemClock.sleep(1000)
                }
                return lesinfos
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            // An "er" of 0 opens Profile. An "er" of 600 shows the connection alert, and any other
            // value shows a generic problem alert. Every branch hides the progress bar.
            if (Integer.parseInt(contactList[0]["er"]!!) == 0) {
                val intent = Intent(applicationContext, Profile::class.java)
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("ilotr", contactList[0]["ilotr"])
                intent.putExtra("ulotr", contactList[0]["ulotr"])
                intent.putExtra("photo", contactList[0]["photo"])
                intent.putExtra("job", contactList[0]["job"])
                intent.putExtra("lookingfor", contactList[0]["lookingfor"])
                intent.putExtra("actualrel", contactList[0]["actualrel"])
                intent.putExtra("annonce", contactList[0]["annonce"])
                intent.putExtra("annonce2", contactList[0]["annonce2"])
                intent.putExtra("registered", contactList[0]["registered"])
                intent.putExtra("yeux", contactList[0]["yeux"])
                intent.putExtra("cheuveux", contactList[0]["cheuveux"])
                intent.putExtra("physique", contactList[0]["physique"])
                intent.putExtra("demenage", contactList[0]["demenage"])
                intent.putExtra("fumeur", contactList[0]["fumeur"])
                intent.putExtra("aenfants", contactList[0]["aenfants"])
                intent.putExtra(
                        "veuenfants",
                        contactList[0]["veuenfants"]
                )
                intent.putExtra("religion", contactList[0]["religion"])
                intent.putExtra("country", contactList[0]["country"])
                intent.putExtra("age1", contactList[0]["age1"])
                intent.putExtra("rating", contactList[0]["rating"])
                intent.putExtra("lastseen", contactList[0]["lastseen"])
                intent.putExtra("indice", contactList[0]["indice"])
                intent.putExtra("indicet", contactList[0]["indicet"])
                intent.putExtra("astro", contactList[0]["astro"])
                startActivity(intent)
                progressBar1.visibility = View.INVISIBLE
            } else if (Integer.parseInt(contactList[0]["er"]!!) == 600) {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.next)
                alert.setTitle("INTERNET")
                alert.setMessage(internetpb)
                alert.setPositiveButton(
                    ok
                ) { dialog, whichButton -> }
                alert.show()
                progressBar1.visibility = View.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.next)
                alert.setTitle("PROBLEM")
                alert.setMessage("a problem occured, try again!")
                alert.setPositiveButton(
                    ok
                ) { dialog, whichButton -> }
                alert.show()
                progressBar1.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class DeleteNotification() : AsyncTask<Void?, Void?, Int>() {
        override fun onPreExecute() {
            showProgress(true)
        }

        /**
         * Returns 3 when isreachible is false. Otherwise it returns 1 when the reply's "er" parses
         * to a nonzero number, and 0 when it is 0 or when the reply is null, lacks "er" or raises
         * a JSON or null error. Example: an "er" of "1" gives 1 and the row is removed.
         */
        override fun doInBackground(vararg params: Void?): Int {
            userFunctions = UserFunctions()
            var response = 0
            if (userFunctions.isreachible()) {
                val jsonArray = userFunctions.DeleteNotification(
                        uid,
                        iduser,
                        thearray[actualpos]["id"]
                )
                try {
                    if (jsonArray != null) {
                        if (jsonArray.getString("er") != null) {
                            response = if (Integer.parseInt(
                                    jsonArray.getString("er")
                                ) != 0
                            ) 1 else 0
                        }
                    }
                } catch (e: NullPointerException) {
                    response = 0
                } catch (e: JSONException) {
                    response = 0
                }
            } else response = 3
            return response
        }

        override fun onPostExecute(responseCode: Int) {
            // Results 0 and 3 both end in the same toast. Only 1 shortens thearray, reattaches the
            // adapter and resizes opened to the new row count.
            if (responseCode == 1) {
                thearray.removeAt(actualpos)
                list.adapter = mAdapter
                mAdapter.notifyDataSetChanged()
                opened = IntArray(mAdapter.count)
            } else showNoInternet()
            showProgress(false)
        }

        /**
         * Hides the progress bar when the task is cancelled, because onPostExecute is not called
         * in that case.
         */
        override fun onCancelled() {
            showProgress(false)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class listNotifications() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            showProgress(true)
        }

        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            synchronized(this) {
                var contactList = arrayListOf<HashMap<String, String>>()
				userFunctions = UserFunctions()
				// Stops retrying on "er" 222, 0 or 3, and otherwise waits one second. The first
				// map is indexed directly, so an empty result throws.
				for (i in 0 until userFunctions.aessayer) {
                    contactList = userFunctions.listNotifications(
                        getlangue!!,
                        uid,
                        iduser,
                        page
                    )
                    if (Integer.parseInt(contactList[0]["er"]!!) == 222) break
                    if (Integer.parseInt(contactList[0]["er"]!!) == 0) break
                    if (Integer.parseInt(contactList[0]["er"]!!) == 3) break
                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            showProgress(false)
            if (Integer.parseInt(contactList[0]["er"]!!) == 0) {
                // Assigns the returned list itself as thearray, so later pages are appended to
                // this same list and deletions remove rows from it.
                thearray = contactList
                if (Integer.parseInt(contactList[0]["er"]!!) == 600) {
                    val alert = AlertDialog.Builder(this@Notifications)
                    alert.setIcon(R.drawable.connected)
                    alert.setTitle("INTERNET")
                    alert.setMessage(getString(R.string.internetpb))
                    alert.setPositiveButton(
                        "ok"
                    ) { dialog, whichButton -> }
                    alert.show()
                } else {
                    mAdapter = NotifAdapter(this@Notifications, thearray)
                    list.adapter = mAdapter
                    opened = IntArray(mAdapter.count)
                    val detector = SwipeDetector(list, mAdapter)
                    list.setOnTouchListener(detector)
                    list.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View,
                            position: Int,
                            id: Long,
                        ) {
                            val delete =
                                view.findViewById<RelativeLayout>(R.id.supprimer)
                            actualpos = position
                            if (detector.GetswipeID() != 1
                                &&
                                (
                                        detector.GetswipeID() != 2
                                                ||
                                                detector.GetPosition() != actualpos
                                        )
                            ) {
                                val sIlotr =
                                    view.findViewById<TextView>(R.id.ilotr).text.toString()
                                val sUsername =
                                    view.findViewById<TextView>(R.id.username).text.toString()
                                var sPh =
                                    view.findViewById<TextView>(R.id.ph).text.toString()
                                if (Integer.parseInt(sPh) == 1) sPh = "2" else if (Integer.parseInt(
                                                sPh
                                        ) == 2
                                ) {
                                    sPh = "3"
                                } else if (Integer.parseInt(sPh) == 3) {
                                    sPh = "1"
                                }
                                openprofile().execute(sIlotr, sUsername, sPh)
                            }
                            if (detector.GetswipeID() == 2
                            ) {
                                if (detector.GetPosition() == actualpos) {
                                    if (delete != null)
                                        delete.setOnClickListener(
                                            object :
                                                View.OnClickListener {
                                                override fun onClick(v: View) {
                                                    DeleteNotification().execute()
                                                }
                                            })
                                }
                            }
                        }
                    }
                }
            } else if (Integer.parseInt(contactList[0]["er"]!!) == 222) {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.connected)
                alert.setTitle("Vide")
                alert.setMessage(emptyfolder)
                alert.setPositiveButton(
                    "OK"
                ) { dialog, whichButton -> finish() }
                alert.show()
            } else {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.connected)
                alert.setTitle("INTERNET")
                alert.setMessage(getString(
                            R.string.internetpb))
                alert.setPositiveButton(
                    "ok"
                ) { dialog, whichButton -> }
                alert.show()
            }
            showProgress(false)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class opensearch() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                var lesinfos: ArrayList<HashMap<String, String>>? = null
                for (i in 0 until userFunctions.aessayer) {
                    lesinfos = userFunctions.getInfoForSearch(
                        getlangue,
                        param[0],
                        param[1],
                        param[2],
                        param[3]
                    )
                    // Stops retrying on "er" 0 or 100. A null result from getInfoForSearch throws
                    // at the !! operator.
                    if (Integer.parseInt(lesinfos!![0]["er"]!!) == 0) break
                    if (Integer.parseInt(lesinfos[0]["er"]!!) == 100) break
                    SystemClock.sleep(1000)
                }
                return lesinfos
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                val npagetotal = contactList[0]["nbPage"]
                val intent = Intent(applicationContext, Searchlist::class.java)
                intent.putExtra("filtered", "0")
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("nbPage", npagetotal)
                // Sends the whole result list, which is serializable because it is an ArrayList of
                // HashMaps, together with its nbPage count, so that Searchlist does not need to
                // fetch page 1 again.
                intent.putExtra("contactList", contactList)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, 0)
                progressBar1.visibility = View.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.next)
                // Maps "er" 100 to dataerror, 500 to exception, 50 to serverpb and 3 to
                // emptyfolder. Any other code gets internetpb. All alerts have a single OK button.
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    alert.setTitle("Error")
                    alert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(serverpb)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 3) {
                    alert.setTitle("EMPTY FOLDER")
                    alert.setMessage(emptyfolder)
                } else {
                    alert.setTitle("INTERNET")
                    alert.setMessage(internetpb)
                }
                alert.setPositiveButton(
                    ok
                ) { dialog, whichButton -> }
                alert.show()
                progressBar1.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class openmyprof() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                // Retries until "er" is 0, so any other code uses all aessayer attempts with a
                // one-second wait after each try.
                for (i in 0 until userFunctions.aessayer) {
                    contactList = userFunctions.getInfoMyProfile(
                        getlangue,
                        uid,
                        iduser
                    )
                    if (Integer.parseInt(contactList?.get(0)!!["er"]!!) == 0) break
                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                val intent = Intent(applicationContext, MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("email", contactList[0]["email"])
                intent.putExtra("photo", contactList[0]["photo"])
                intent.putExtra("livingin", contactList[0]["livingin"])
                intent.putExtra("livinginc", contactList[0]["livinginc"])
                intent.putExtra("job", contactList[0]["job"])
                intent.putExtra("lookingfor", contactList[0]["lookingfor"])
                intent.putExtra("actualrel", contactList[0]["actualrel"])
                intent.putExtra("annonce", contactList[0]["annonce"])
                intent.putExtra("registered", contactList[0]["registered"])
                intent.putExtra("yeux", contactList[0]["yeux"])
                intent.putExtra("cheuveux", contactList[0]["cheuveux"])
                intent.putExtra("physique", contactList[0]["physique"])
                intent.putExtra("demenage", contactList[0]["demenage"])
                intent.putExtra("fumeur", contactList[0]["fumeur"])
                intent.putExtra("aenfants", contactList[0]["aenfants"])
                intent.putExtra(
                        "veuenfants",
                        contactList[0]["veuenfants"]
                )
                intent.putExtra("religion", contactList[0]["religion"])
                intent.putExtra("country", contactList[0]["country"])
                intent.putExtra("age1", contactList[0]["age1"])
                intent.putExtra("rating", contactList[0]["rating"])
                intent.putExtra("getlangue", getlangue)
                startActivity(intent)
                progressBar1.visibility = View.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.next)
                // Uses the same code-to-message mapping as opensearch but without the emptyfolder
                // case. This alert also has a cancel button, and neither button does anything
                // beyond closing the dialog.
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    alert.setTitle("Error")
                    alert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(serverpb)
                } else {
                    alert.setTitle("INTERNET")
                    alert.setMessage(internetpb)
                }
                alert.setPositiveButton(
                    ok
                ) { dialog, whichButton -> }
                alert.setNegativeButton(
                    cancel
                ) { dialog, whichButton -> }
                alert.create()
                alert.show()
                progressBar1.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class openinbox() : AsyncTask<String, Void?, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>> {
            synchronized(this) {
                var inbox = arrayListOf<HashMap<String, String>>()
                for (i in 0 until userFunctions.aessayer) {
                    inbox = userFunctions.GetInbox(
                        params[0],
                        params[1],
                        params[2],
                        params[3],
                        getlangue
                    )
                    // Returns as soon as "er" is 0 or 3. Once the attempts run out, the last reply
                    // is returned whatever its code.
                    if (Integer.parseInt(inbox[0]["er"]!!) == 0) return inbox
                    if (Integer.parseInt(inbox[0]["er"]!!) == 3) return inbox
                    SystemClock.sleep(1000)
                }
                return inbox
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            var npagetotal: String?
            val er = Integer.parseInt(contactList[0]["er"]!!)
            if (er == 0) {
                npagetotal = contactList[0]["nbPage"]
                val intent = Intent(applicationContext, Inboxlist::class.java)
                // Inboxlist always receives "0" as mIsPremium here, whatever mIsPremium0 holds.
                intent.putExtra("mIsPremium", "0")
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("nbPage", npagetotal)
                intent.putExtra("contactList", contactList)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, 0)
                progressBar1.visibility = View.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@Notifications)
                alert.setIcon(R.drawable.next)
                if (er == 100) {
                    alert.setTitle("Error")
                    alert.setMessage(dataerror)
                } else if (er == 500) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(exception)
                } else if (er == 50) {
                    alert.setTitle("INTERNET")
                    alert.setMessage(serverpb)
                } else if (er == 3) {
                    alert.setTitle("EMPTY FOLDER")
                    alert.setMessage(emptyfolder)
                } else {
                    alert.setTitle("INTERNET")
                    alert.setMessage(internetpb)
                }
                alert.setPositiveButton(
                    ok
                ) { dialog, whichButton -> }
                alert.show()
                progressBar1.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * These are static: the values outlive any one activity instance and are shared by every
     * Notifications instance and its inner tasks.
     */
    companion object {
        private var username: String? = null
        private var iduser: String? = null
        private var uid: String? = null
        /**
         * Replaced by a new zeroed array each time the adapter is built or shortened, so its
         * length equals the row count.
         */
        var opened: IntArray? = null
        /**
         * Set by each row tap and read by DeleteNotification for both the server id and the local
         * removal.
         */
        var actualpos = 0
        private var getlangue: String? = null
        private lateinit var ok: String
        private lateinit var cancel: String
        private lateinit var internetpb: String
        private lateinit var serverpb: String
        private lateinit var exception: String
        private lateinit var dataerror: String
        private lateinit var emptyfolder: String
    }
}
