/*
 * Shows a paged list loaded through UserFunctions.listActivities and, from that list and the
 * screen's buttons, opens the chat, search, inbox, profile and assistance-chat screens. onCreate
 * sets the user fields and the locale, then starts listActivities for page 1. onScroll starts
 * MoreActivities whenever the list end is reached; it raises the shared page counter and appends
 * rows to thearray. Each network call runs in an inner AsyncTask: doInBackground calls
 * UserFunctions, and onPostExecute parses the "er" value of the first returned map to either start
 * the next activity or show an AlertDialog. The tasks read uid, iduser, username and getlangue
 * from the fields, so onCreate must set them before any task runs.
 */
package com.valretra.jtaimerais

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.app.ListActivity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import library.DatabaseHandler
import library.ISNSocket
import library.UserFunctions

/**
 * A ListActivity that is also the scroll listener of its own ListView, so that scroll positions
 * can trigger loading of further pages.
 */
class Assistance : ListActivity(), AbsListView.OnScrollListener {
    /**
     * One-based page index passed to listActivities. Only MoreActivities raises it, just before
     * its request, so the first load asks for page 1 and each later load asks for the next page.
     */
    private var page = 1
    var list: ListView? = null
    /**
     * Holds the rows of every page loaded so far. listActivities sets it to the first page's list,
     * MoreActivities appends to it, and each time a new ActivAdapter is built over it.
     * MoreActivities dereferences it with !!, so it needs a successful first load before it runs.
     */
    private var thearray: ArrayList<HashMap<String, String>>? = null
    var userFunctions: UserFunctions? = null
    var dbHandler: DatabaseHandler? = null
    /**
     * Saved in onScroll before more rows are requested, so that after the adapter is replaced the
     * list can be scrolled back to the same row.
     */
    var FirstVisiblePosition = 0
    protected var thetitle: TextView? = null
    var mAdapter: ActivAdapter? = null
    var progressBar1: ProgressBar? = null
    var uid: String? = null
    var username: String? = null
    var iduser: String? = null
    var noti: String? = null
    var serverpb: String? = null
    var getlangue: String? = null
    var internetpb: String? = null
    var cancel: String? = null
    var dataerror: String? = null
    var exception: String? = null
    var ok: String? = null
    var emptyfolder: String? = null
    var pleasewaitc: String? = null
    /**
     * Not assigned in this class; openchat sends it to Chat as its decimal text, e.g. 0 becomes
     * "0".
     */
    var mIsPremium0 = 0
    /**
     * The lastItem value for which a load was last started. Repeated scroll callbacks at the same
     * end position do not start a second MoreActivities.
     */
    private var preLast = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // User details come from the local database or from the intent extras
        val i = intent
        // With an "app" extra, the user comes from the database row: index 0 is username, 1 uid, 2
        // iduser and 3 the language. Otherwise the same four values must arrive as intent extras.
        if (i.hasExtra("app")) {
            val website = i.getStringExtra("website")
            val app = i.getStringExtra("app")
            dbHandler = DatabaseHandler(applicationContext)
            val user = dbHandler!!.userDetails
            username = user[0]
            uid = user[1]
            iduser = user[2]
            getlangue = user[3]
        } else {
            username = i.getStringExtra("username")
            iduser = i.getStringExtra("iduser")
            uid = i.getStringExtra("uid")
            getlangue = i.getStringExtra("getlangue")
        }
        // These texts are read before the locale switch below, so they follow the locale in effect
        // at this point.
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        cancel = getString(R.string.cancel)
        emptyfolder = getString(R.string.emptyfolder)
        // Compares the full locale text with the stored language. For example, "fr_FR" against
        // "fr" differs, so the default and configuration locale become Locale("fr"). This runs
        // before setContentView so that the inflated layout and later getString calls use it.
        val language = resources.configuration.locale.toString()
        if (!language.equals(getlangue)) {
            val config = Configuration()
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config, baseContext.resources.displayMetrics
            )
        }
        setContentView(R.layout.activities)
        progressBar1 = findViewById<ProgressBar>(R.id.activityv)
        // Starts hidden; showProgress(true) in listActivities.onPreExecute makes it visible again.
        progressBar1!!.setVisibility(View.INVISIBLE)
        thetitle = findViewById<TextView>(R.id.thetitle)
        thetitle!!.text = getString(R.string.assistancetitle)
        list = findViewById<ListView>(android.R.id.list)
        userFunctions = UserFunctions()
        // The first page is requested before the scroll listener is attached, so this first load
        // does not depend on onScroll.
        listActivities().execute()
        list!!.setOnScrollListener(this)
        // Started with page "assistance" and the user's iduser and uid. The object is not kept in
        // a field.
        val pusher = ISNSocket()
        pusher.setPage("assistance")
        pusher.start(applicationContext, iduser, uid)
    }

    /**
     * lastItem is one past the last visible index. For example, first 12, visible 8 and total 20
     * give 20, which equals the total. If preLast was not 20, it becomes 20 and MoreActivities
     * starts. After 20 more rows arrive, the next trigger comes at 40. Because firstVisibleItem
     * must be above 0, a list that fits on one screen never asks for more.
     */
    override fun onScroll(lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastItem = firstVisibleItem + visibleItemCount
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) {
                preLast = lastItem
                FirstVisiblePosition = list!!.firstVisiblePosition
                if (firstVisibleItem > 0) {
                    MoreActivities().execute()
                }
            }
        }
    }

    /**
     * Sets visibility at once, then fades alpha to 1 or 0 over config_shortAnimTime. The end
     * listener sets visibility again once the fade is over. Below HONEYCOMB_MR2 only the
     * visibility changes.
     */
    private fun showProgress(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
            progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
            progressBar1!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                    if (show) 1f else 0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
                }
            })
        } else {
            progressBar1!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    public override fun onResume() {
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
     * Each button handler shows the progress bar and starts its task; the task's onPostExecute
     * hides the bar again. openmyprof ignores these arguments and reads uid and iduser from the
     * fields.
     */
    fun profileclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    /**
     * The arguments reach getInfoForSearch as args[0..3]: uid, username, iduser and "1".
     */
    fun searchclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        // openchat starts Chat directly, with no background request.
        openchat()
    }

    fun inboxclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        // Same argument order as search; GetInbox also receives getlangue as its fifth parameter.
        openinbox().execute(uid, username, iduser, "1")
    }

    fun goback(v: View?) {
        finish()
    }

    /**
     * finish() runs after DashboardActivity starts, so this screen is not left beneath it.
     */
    fun gohome(v: View?) {
        startActivity(Intent(applicationContext, DashboardActivity::class.java))
        finish()
    }

    /**
     * CLEAR_TOP reuses a Chat already in the task instead of stacking a new one. mIsPremium is
     * sent here as a String, as Chat reads it.
     */
    fun openchat() {
        val iact = Intent(applicationContext, Chat::class.java)
        iact.putExtra("mIsPremium", "" + mIsPremium0)
        iact.putExtra("getlangue", getlangue)
        iact.putExtra("username", username)
        iact.putExtra("iduser", iduser)
        iact.putExtra("uid", uid)
        iact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(iact, 0)
        // Hidden straight after the start request, since no background work is pending.
        progressBar1!!.visibility = View.INVISIBLE
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    /**
     * Fetches the next page and appends its rows to thearray, then rebinds the list.
     */
    inner class MoreActivities : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String, String>>? {
            // Sends the same request as listActivities, for the page after the last one asked.
            page = page + 1
            return userFunctions!!.listActivities("a*$getlangue", uid, iduser, page)
        }

        override fun onPreExecute() {
            showProgress(true)
        }

        /**
         * A null or empty result only hides the progress bar. A nonzero "er" shows the internetpb
         * dialog. With "er" 0, rows are appended only when the first map's "lo" parses above 0. A
         * missing "er" or "lo", or a non-numeric one, throws here.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            if (contactList != null && contactList.size > 0) {
                val map: HashMap<String, String> = contactList[0]
                val er: Int = Integer.valueOf(map["er"]!!)
                if (er == 0) {
                    val map0: HashMap<String, String> = contactList[0]
                    val er0: Int = Integer.valueOf(map0["er"]!!)
                    if (er0 == 600) {
                        val builderinternet = AlertDialog.Builder(this@Assistance)
                        builderinternet.setIcon(R.drawable.connected)
                        builderinternet.setTitle("INTERNET")
                        builderinternet.setMessage(getString(R.string.internetpb))
                        builderinternet.setNegativeButton("ok") { dialog, which -> }
                        builderinternet.show()
                    } else {
                        val lo: Int = Integer.valueOf(map0["lo"]!!)
                        if (lo > 0) {
                            val lengthoflist: Int = contactList.size
                            // Every returned row is appended, including the first map that carries
                            // "er" and "lo".
                            for (i in 0 until lengthoflist) {
                                thearray!!.add(contactList[i])
                            }
                            // A new adapter resets the scroll position to the top, so setSelection
                            // restores the saved row. For example, with 20 rows and the top row at
                            // 12, the list shows 40 rows after the append and setSelection(12)
                            // keeps the view in place.
                            mAdapter = ActivAdapter(this@Assistance, thearray!!)
                            list!!.adapter = mAdapter
                            mAdapter!!.notifyDataSetChanged()
                            list!!.setSelection(FirstVisiblePosition)

                            /*****************************ATTACHING CLICK LISTENER********/
                            list!!.onItemClickListener = AdapterView.OnItemClickListener { myadapter, myview, myitemInt, mylng ->
                                    val iladta: TextView = myview.findViewById(R.id.ilotr)
                                    val ilotrta: String = iladta.text.toString()
                                    val usernameta: TextView = myview.findViewById(R.id.username)
                                    val userta: String = usernameta.text.toString()
                                    val phta: TextView = myview.findViewById(R.id.ph)
                                    val txta: String = phta.text.toString()
                                    openprivate().execute(txta, userta, ilotrta)
                                }
                        }
                    }
                } else {
                    val builderinternet0 = AlertDialog.Builder(this@Assistance)
                    builderinternet0.setIcon(R.drawable.connected)
                    builderinternet0.setTitle("INTERNET")
                    builderinternet0.setMessage(getString(R.string.internetpb))
                    builderinternet0.setPositiveButton("ok") { dialog, which -> }
                    builderinternet0.show()
                }
            }
            showProgress(false)
        }
    }

    /**
     * Loads the conversation for a tapped row and opens AssistanceChat with it. getChatAssistance
     * receives the three row texts plus the fixed values 0, 0 and -1.
     */
    inner class openprivate : AsyncTask<String?, Void?, ArrayList<HashMap<String?, String?>>?>() {
        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String?, String?>>? {
            return userFunctions!!.getChatAssistance(getlangue, iduser, uid, params[0], params[1], params[2], 0, 0, -1)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * Expects a non-null, non-empty list; the !! on mStrings and on "er" throws otherwise. The
         * "er" values 100, 500 and 50 pick dataerror, exception and serverpb, 3 shows "Empty", and
         * any other nonzero value shows internetpb.
         */
        override fun onPostExecute(mStrings: ArrayList<HashMap<String?, String?>>?) {
            val fMap: HashMap<String?, String?> = mStrings!![0]
            val er: Int = Integer.valueOf(fMap["er"]!!)
            if (er == 0) {
                // Keeps only the last 20 entries. For example, 27 entries give totalList 7, and
                // seven removeAt(0) calls leave the old entries 7 to 26.
                if (mStrings.size > 20) {
                    //////////we get the last 20 messages////////////
                    val totalList = mStrings.size - 20
                    for (i in 0 until totalList) {
                        mStrings.removeAt(0)
                    }
                }
                // fMap was taken before trimming, so titre, idchat and photo come from the
                // original first map even if it was removed above.
                val tit: String? = fMap["titre"]
                val id: String? = fMap["idchat"]
                val pt: String? = fMap["photo"]
                val iact = Intent(applicationContext, AssistanceChat::class.java)
                iact.putExtra("titre", tit)
                iact.putExtra("photo", pt)
                iact.putExtra("idchat", id)
                iact.putExtra("username", username)
                iact.putExtra("getlangue", getlangue)
                iact.putExtra("iduser", iduser)
                iact.putExtra("uid", uid)
                // The trimmed ArrayList of HashMaps goes into the intent as a Serializable extra.
                iact.putExtra("contactList", mStrings)
                startActivity(iact)
            } else {
                val builder = AlertDialog.Builder(this@Assistance)
                builder.setIcon(R.drawable.next)
                if (er == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (er == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (er == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (er == 3) {
                    builder.setTitle("EMPTY")
                    builder.setMessage("Empty")
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setNegativeButton(ok) { dialog, which -> }
                builder.create()
                builder.show()
            }
            // Runs after both branches, so the bar is hidden whether the screen opened or a dialog
            // appeared.
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads page 1 and binds the list. doInBackground replaces userFunctions with a new
     * UserFunctions before the request.
     */
    inner class listActivities : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? {
            userFunctions = UserFunctions()
            return userFunctions!!.listActivities("a*$getlangue", uid, iduser, page)
        }

        override fun onPreExecute() {
            showProgress(true)
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            // contactList and its first map's "er" are dereferenced with !!, so a null or empty
            // result, or a missing "er", throws here.
            val fMap: HashMap<String, String> = contactList!![0]
            val er: Int = Integer.valueOf(fMap["er"]!!)
            if (er == 0) {
                // thearray becomes this same list object, so later appends by MoreActivities grow
                // the list that the first adapter was built on.
                thearray = contactList
                val ree: HashMap<String, String> = contactList[0]
                val errs: Int = Integer.valueOf(ree["er"]!!)
                if (errs == 600) {
                    val builderinternet = AlertDialog.Builder(this@Assistance)
                    builderinternet.setIcon(R.drawable.connected)
                    builderinternet.setTitle("INTERNET")
                    builderinternet.setMessage(getString(R.string.internetpb))
                    builderinternet.setPositiveButton("ok") { dialog, which -> }
                    builderinternet.show()
                } else {
                    // The click listener is attached to the ListView, not to the adapter, so it
                    // stays in place when MoreActivities replaces the adapter.
                    mAdapter = ActivAdapter(this@Assistance, thearray!!)
                    list!!.adapter = mAdapter

                    /*****************************ATTACHING CLICK LISTENER********/
                    list!!.onItemClickListener = AdapterView.OnItemClickListener { myadapter, myview, myitemInt, mylng ->
                            val iladta: TextView = myview.findViewById(R.id.ilotr)
                            val ilotrta: String = iladta.text.toString()
                            val usernameta: TextView = myview.findViewById(R.id.username)
                            val userta: String = usernameta.text.toString()
                            val phta: TextView = myview.findViewById(R.id.ph)
                            val txta: String = phta.text.toString()
                            openprivate().execute(txta, userta, ilotrta)
                        }
                }
            } else if (er != 222) {
                val builderinternet0 = AlertDialog.Builder(this@Assistance)
                builderinternet0.setIcon(R.drawable.connected)
                builderinternet0.setTitle("INTERNET")
                builderinternet0.setMessage(getString(R.string.internetpb))
                builderinternet0.setPositiveButton("ok") { dialog, which -> }
                builderinternet0.show()
            }
            showProgress(false)
        }
    }

    /**
     * Runs the search request and opens Searchlist with its result. On "er" 0, the first map's
     * "nbPage", the whole list and "filtered" = "0" are passed, and CLEAR_TOP reuses a Searchlist
     * already in the task.
     */
    inner class opensearch : AsyncTask<String?, Void?, ArrayList<HashMap<String?, String?>>?>() {
        override fun doInBackground(vararg args: String?): ArrayList<HashMap<String?, String?>>? {
            return userFunctions!!.getInfoForSearch(getlangue, args[0], args[1], args[2], args[3])
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String?, String?>>?) {
            val fMap: HashMap<String?, String?> = contactList!![0]
            val er: Int = Integer.valueOf(fMap["er"]!!)
            if (er == 0) {
                val fMap: HashMap<String?, String?> = contactList[0]
                val nbPage = fMap["nbPage"]
                val iact = Intent(applicationContext, Searchlist::class.java)
                iact.putExtra("filtered", "0")
                iact.putExtra("username", username)
                iact.putExtra("iduser", iduser)
                iact.putExtra("uid", uid)
                iact.putExtra("getlangue", getlangue)
                iact.putExtra("nbPage", nbPage)
                iact.putExtra("contactList", contactList)
                iact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(iact, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@Assistance)
                builder.setIcon(R.drawable.next)
                if (er == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (er == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (er == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (er == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { dialog, which -> }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Loads the user's own profile and opens MyProfile with it. The request uses the uid and
     * iduser fields, not the execute arguments.
     */
    inner class openmyprof : AsyncTask<String?, Void?, ArrayList<HashMap<String?, String?>>?>() {
        override fun doInBackground(vararg args: String?): ArrayList<HashMap<String?, String?>>? {
            return userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String?, String?>>?) {
            val fMap: HashMap<String?, String?> = contactList!![0]
            val er: Int = Integer.valueOf(fMap["er"]!!)
            if (er == 0) {
                // Each profile value is copied from the first map under the same key. A key absent
                // from the map is sent as a null String extra.
                val iact = Intent(applicationContext, MyProfile::class.java)
                iact.putExtra("username", username)
                iact.putExtra("iduser", iduser)
                iact.putExtra("uid", uid)
                iact.putExtra("email", fMap["email"])
                iact.putExtra("photo", fMap["photo"])
                iact.putExtra("livingin", fMap["livingin"])
                iact.putExtra("livinginc", fMap["livinginc"])
                iact.putExtra("job", fMap["job"])
                iact.putExtra("lookingfor", fMap["lookingfor"])
                iact.putExtra("actualrel", fMap["actualrel"])
                iact.putExtra("annonce", fMap["annonce"])
                iact.putExtra("registered", fMap["registered"])
                iact.putExtra("yeux", fMap["yeux"])
                iact.putExtra("cheuveux", fMap["cheuveux"])
                iact.putExtra("physique", fMap["physique"])
                iact.putExtra("demenage", fMap["demenage"])
                iact.putExtra("fumeur", fMap["fumeur"])
                iact.putExtra("aenfants", fMap["aenfants"])
                iact.putExtra("veuenfants", fMap["veuenfants"])
                iact.putExtra("religion", fMap["religion"])
                iact.putExtra("country", fMap["country"])
                iact.putExtra("age1", fMap["age1"])
                iact.putExtra("rating", fMap["rating"])
                iact.putExtra("getlangue", getlangue)
                startActivity(iact)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@Assistance)
                builder.setIcon(R.drawable.next)
                if (er == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (er == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (er == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { dialog, which -> }
                builder.setNegativeButton(cancel) { dialog, which -> }
                builder.create()
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Loads the inbox and opens Inboxlist with it. args[0..3] are uid, username, iduser and "1",
     * and getlangue is appended as GetInbox's last parameter.
     */
    inner class openinbox : AsyncTask<String?, Void?, ArrayList<HashMap<String?, String?>>?>() {
        override fun doInBackground(vararg args: String?): ArrayList<HashMap<String?, String?>>? {
            return userFunctions!!.GetInbox(args[0], args[1], args[2], args[3], getlangue)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String?, String?>>?) {
            val fMap: HashMap<String?, String?> = contactList!![0]
            val er: Int = Integer.valueOf(fMap["er"]!!)
            if (er == 0) {
                // On "er" 0, the first map's "nbPage" and the whole list go to Inboxlist.
                // CLEAR_TOP reuses an Inboxlist already in the task.
                val nbPage = fMap["nbPage"]
                val iact = Intent(applicationContext, Inboxlist::class.java)
                // mIsPremium is passed as the String "0" here.
                iact.putExtra("mIsPremium", "0")
                iact.putExtra("getlangue", getlangue)
                iact.putExtra("username", username)
                iact.putExtra("iduser", iduser)
                iact.putExtra("uid", uid)
                iact.putExtra("nbPage", nbPage)
                iact.putExtra("contactList", contactList)
                iact.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(iact, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@Assistance)
                builder.setIcon(R.drawable.next)
                if (er == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (er == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (er == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (er == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { dialog, which -> }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }
}
