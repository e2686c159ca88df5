/*
 * Shows a paged list of activity entries for the current user and opens search, inbox, chat and
 * profile screens from it. onCreate copies the session values (username, iduser, uid, getlangue)
 * from the launching Intent into companion fields, loads page 1 with listActivities, and later
 * scrolling to the end loads the next page with MoreActivities, which appends to thearray. Each
 * network task calls UserFunctions up to userFunctions.aessayer times, one second apart, until the
 * "er" code in the first map of the result lets it stop. Its onPostExecute then either starts the
 * next screen with the session values as extras or shows an AlertDialog chosen by that code.
 */
package com.valretra.jtaimerais

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.app.ListActivity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.Serializable
import java.util.Locale
import library.ISNSocket
import library.UserFunctions

/**
 * Also listens to scrolling on its own ListView, which is how later pages are requested.
 */
class Activities : ListActivity(), AbsListView.OnScrollListener {
    /**
     * Read only by openchat, where "" + 0 turns it into the string extra "0"; nothing in this
     * class assigns it.
     */
    var mIsPremium0 = 0
    /**
     * Shared by all tasks: navigation tasks toggle its visibility directly, while the two list
     * loaders go through showProgress.
     */
    var progressBar1:ProgressBar? = null
    protected var thetitle: TextView? = null
    var userFunctions: UserFunctions? = null
    /**
     * Rows shown in the list. listActivities replaces it with the page-1 result, and
     * MoreActivities appends to it with thearray!!, so it relies on a successful first load having
     * set it.
     */
    private var thearray: ArrayList<HashMap<String, String>>? = null
    var mAdapter: ActivAdapter? = null
    var list: ListView? = null
    /**
     * Captured in onScroll just before a page load starts and restored with setSelection once the
     * new adapter is set, so the reader keeps their place.
     */
    var FirstVisiblePosition = 0
    /**
     * Item count at which the last page load was triggered. onScroll fires many times while the
     * list rests at its end, and this value makes only the first of those calls start
     * MoreActivities.
     */
    private var preLast = 0
    /**
     * Page 1 is loaded by listActivities; MoreActivities increments before its fetch, so the first
     * scroll to the end asks for page 2, the next for page 3.
     */
    private var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val otherActivityData: Intent = getIntent()
        // The four values go into companion fields, so every task and every later instance of this
        // activity reads the same copies until the next onCreate overwrites them.
        username = otherActivityData.getStringExtra("username")
        iduser = otherActivityData.getStringExtra("iduser")
        uid = otherActivityData.getStringExtra("uid")
        getlangue = otherActivityData.getStringExtra("getlangue")
        val resources: Resources = getResources()
        // Compares the full locale string with getlangue, so a device locale of "fr_FR" and a
        // getlangue of "fr" count as different and the locale is set again to plain "fr".
        val currentLanguage: String = resources.getConfiguration().locale.toString()
        if (currentLanguage != getlangue) {
            val locale: Locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config: Configuration = Configuration()
            config.locale = locale
            // This runs before setContentView and the getString calls below, so the inflated
            // layout and the cached messages come out in the chosen language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics())
        }
        setContentView(R.layout.activities)
        progressBar1 = findViewById(R.id.activityv)
        // Hidden until a task starts; each task's onPreExecute or the click handlers make it
        // visible.
        progressBar1!!.setVisibility(View.INVISIBLE)
        thetitle = findViewById(R.id.thetitle)
        thetitle!!.setText(getString(R.string.activites))
        // The dialog texts are read once here into companion fields so the inner AsyncTask classes
        // can use them without touching resources.
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        cancel = getString(R.string.cancel)
        emptyfolder = getString(R.string.emptyfolder)
        list = findViewById(android.R.id.list)
        userFunctions = UserFunctions()
        // Starts the page-1 load before the scroll listener is attached. With an empty list
        // onScroll sees 0 + 0 == 0 and preLast is already 0, so no extra page is requested.
        listActivities().execute()
        list!!.setOnScrollListener(this)
        // Starts an ISNSocket tagged with the page name "activities", using the application
        // context and the user's iduser and uid.
        val socket: ISNSocket = ISNSocket()
        socket.setPage("activities")
        socket.start(getApplicationContext(), iduser, uid)
    }

    /**
     * Only the position callback is used; scroll-state changes are ignored.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    public override fun onScroll(lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Worked example: 20 rows, first visible 12, 8 visible gives lastItem 20 == totalItemCount
        // 20; preLast 0 differs, so it becomes 20 and page 2 is requested. Later callbacks with
        // the same numbers are skipped until the list grows.
        val lastItem: Int = firstVisibleItem + visibleItemCount
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) {
                preLast = lastItem
                FirstVisiblePosition = list!!.getFirstVisiblePosition()
                // When every row fits on screen, firstVisibleItem stays 0, so no further pages are
                // loaded just because the end is visible.
                if (firstVisibleItem > 0) {
                    MoreActivities().execute()
                }
            }
        }
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour of their own.
     */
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
     * Takes a View parameter, the signature Android expects for onClick handlers named in a
     * layout. The bar is shown at once, and openmyprof's onPreExecute shows it again.
     */
    fun profileclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        openmyprof().execute(iduser, username)
    }

    fun searchclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        // The four strings arrive in doInBackground as args[0] to args[3] and go to
        // getInfoForSearch in that order, after getlangue.
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        // openchat runs on the UI thread and hides the bar again at its end, so the bar is visible
        // only during that call.
        openchat()
    }

    fun inboxclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        openinbox().execute(uid, username, iduser, "1")
    }

    /**
     * Ends this screen and returns to whatever activity lies beneath it in the task.
     */
    fun goback(v: View?) {
        finish()
    }

    /**
     * Starts DashboardActivity first and then finishes this screen, so it is not left on the back
     * stack.
     */
    fun gohome(v: View?) {
        startActivity(Intent(getApplicationContext(), DashboardActivity::class.java))
        finish()
    }

    /**
     * Passes the session values on as extras. FLAG_ACTIVITY_CLEAR_TOP means that if a Chat
     * activity is already in the task, the activities above it are removed instead of a second
     * Chat being stacked.
     */
    fun openchat() {
        val intent: Intent = Intent(getApplicationContext(), Chat::class.java)
        intent.putExtra("mIsPremium", "" + mIsPremium0)
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
        progressBar1!!.setVisibility(View.INVISIBLE)
    }

    /**
     * Fetches search results in the background, then opens Searchlist with them or shows an error
     * dialog.
     */
    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        /**
         * Calls getInfoForSearch up to aessayer times and stops early when er is 0 or 100; any
         * other code sleeps one second and retries. With aessayer 3 and every call returning 500,
         * it makes three calls, sleeps three seconds and returns the last result.
         */
        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.getInfoForSearch(getlangue, args[0], args[1], args[2], args[3])
                val hashList: HashMap<String, String> = contactListt!!.get(0)
                val er: Int = hashList.get("er")!!.toInt()
                when (er) {
                    // Inside a when, break leaves the enclosing for loop, the same as the if
                    // below.
                    0 -> break
                }
                if (er == 100) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            // Only the first map is read for the status; it also holds nbPage on success.
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            when (er) {
                0 -> {
                    val nbPage: String? = hashList.get("nbPage")
                    val intent: Intent = Intent(getApplicationContext(), Searchlist::class.java)
                    intent.putExtra("filtered", "0")
                    intent.putExtra("username", username)
                    intent.putExtra("iduser", iduser)
                    intent.putExtra("uid", uid)
                    intent.putExtra("getlangue", getlangue)
                    intent.putExtra("nbPage", nbPage)
                    // ArrayList and HashMap are both Serializable, so the whole result travels as
                    // one extra, including the first map that carries er and nbPage.
                    intent.putExtra("contactList", contactList as Serializable)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 0)
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
                else -> {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                    builder.setIcon(R.drawable.next)
                    // Codes map to messages as 100 to dataerror, 500 to exception, 50 to serverpb,
                    // 3 to emptyfolder, and anything else to internetpb. The retry loop does not
                    // stop on 3, so that case appears only when the last attempt returned it.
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
                    // The empty listener leaves it to the dialog's default behaviour of closing
                    // when a button is pressed.
                    builder.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                    builder.show()
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    /**
     * Loads the signed-in user's own profile and opens MyProfile with it.
     */
    private inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        /**
         * The loop stops only on er 0; every other code, including 100, is retried until aessayer
         * attempts are used. The call reads uid and iduser from the companion fields, not from
         * args.
         */
        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
                val hashList: HashMap<String, String> = contactListt!!.get(0)
                val er: Int = hashList.get("er")!!.toInt()
                if (er == 0) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            if (er == 0) {
                // Each profile field is copied from the first map by key; a key absent from that
                // map yields a null extra.
                val intent: Intent = Intent(getApplicationContext(), MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("email", hashList.get("email"))
                intent.putExtra("photo", hashList.get("photo"))
                intent.putExtra("livingin", hashList.get("livingin"))
                intent.putExtra("livinginc", hashList.get("livinginc"))
                intent.putExtra("job", hashList.get("job"))
                intent.putExtra("lookingfor", hashList.get("lookingfor"))
                intent.putExtra("actualrel", hashList.get("actualrel"))
                intent.putExtra("annonce", hashList.get("annonce"))
                intent.putExtra("registered", hashList.get("registered"))
                intent.putExtra("yeux", hashList.get("yeux"))
                intent.putExtra("cheuveux", hashList.get("cheuveux"))
                intent.putExtra("physique", hashList.get("physique"))
                intent.putExtra("demenage", hashList.get("demenage"))
                intent.putExtra("fumeur", hashList.get("fumeur"))
                intent.putExtra("aenfants", hashList.get("aenfants"))
                intent.putExtra("veuenfants", hashList.get("veuenfants"))
                intent.putExtra("religion", hashList.get("religion"))
                intent.putExtra("country", hashList.get("country"))
                intent.putExtra("age1", hashList.get("age1"))
                intent.putExtra("rating", hashList.get("rating"))
                intent.putExtra("getlangue", getlangue)
                startActivity(intent)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                builder.setIcon(R.drawable.next)
                // Same message mapping as the search dialog, but without a case for 3, which falls
                // to internetpb here.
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
                builder.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                // Both buttons have empty listeners and only close the dialog.
                builder.setNegativeButton(cancel, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                builder.create()
                builder.show()
                progressBar1!!.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Loads the inbox and opens Inboxlist with it, or shows an error dialog.
     */
    private inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                // Unlike the other calls, getlangue is passed last here, after the four execute
                // arguments.
                contactListt = userFunctions!!.GetInbox(args[0], args[1], args[2], args[3], getlangue)
                val hashList: HashMap<String, String> = contactListt!!.get(0)
                val er: Int = hashList.get("er")!!.toInt()
                when (er) {
                    // Codes 0 and 3 leave the synchronized block at once through the labeled
                    // return. Every other code is retried after a one-second sleep.
                    0 -> return@synchronized contactListt
                    3 -> return@synchronized contactListt
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            when (er) {
                0 -> {
                    val nbPage: String? = hashList.get("nbPage")
                    val intent: Intent = Intent(getApplicationContext(), Inboxlist::class.java)
                    // The literal "0" is sent here, not the mIsPremium0 field that openchat uses.
                    intent.putExtra("mIsPremium", "0")
                    intent.putExtra("getlangue", getlangue)
                    intent.putExtra("username", username)
                    intent.putExtra("iduser", iduser)
                    intent.putExtra("uid", uid)
                    intent.putExtra("nbPage", nbPage)
                    intent.putExtra("contactList", contactList as Serializable)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 0)
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
                else -> {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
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
                    builder.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                    builder.show()
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    /**
     * Loads the next page when the list is scrolled to its end and appends it to thearray.
     */
    private inner class MoreActivities : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            // Uses the animated showProgress, unlike the navigation tasks, which set visibility
            // directly.
            showProgress(true)
        }

        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            // The page number advances before the fetch starts, whatever the result of the fetch.
            page = page + 1
            // Replaces the shared UserFunctions instance each time a page is loaded.
            userFunctions = UserFunctions()
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.listActivities(getlangue!!, uid, iduser, page)
                // A null or empty result is not read; the loop sleeps and retries. Only codes 0
                // and 3 stop it early.
                if (contactListt != null && contactListt.size > 0) {
                    val hashList: HashMap<String, String> = contactListt.get(0)
                    val er: Int = hashList.get("er")!!.toInt()
                    if (er == 0 || er == 3) {
                        break
                    }
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            // When every attempt returned null or an empty list, nothing is shown and only the
            // progress bar is hidden.
            if (contactList != null && contactList.size > 0) {
                val hashList: HashMap<String, String> = contactList.get(0)
                if (hashList.get("er")!!.toInt() == 0) {
                    if (hashList.get("er")!!.toInt() == 600) {
                        val builderq: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                        builderq.setIcon(R.drawable.connected)
                        builderq.setTitle("INTERNET")
                        builderq.setMessage(getString(R.string.internetpb))
                        builderq.setNegativeButton("ok", DialogInterface.OnClickListener({ dialog: DialogInterface?, whichButton: Int -> }))
                        builderq.show()
                    } else if (hashList.get("lo")!!.toInt() > 0) {
                        for (i in 0 .. contactList.size - 1) {
                            thearray!!.add(contactList.get(i))
                        }
                        // A fresh adapter is built over the grown thearray and set on the list.
                        // setAdapter resets the scroll position, which is why the saved
                        // FirstVisiblePosition is selected again below.
                        mAdapter = ActivAdapter(this@Activities, thearray)
                        list!!.setAdapter(mAdapter)
                        mAdapter!!.notifyDataSetChanged()
                        list!!.setSelection(FirstVisiblePosition)
                        // The click handler reads the ids from TextViews with ids ilotr, username
                        // and ph inside the row view, so the row layout built by ActivAdapter must
                        // contain them. This local username hides the companion field only inside
                        // this lambda.
                        list!!.setOnItemClickListener({ parent: AdapterView<*>, view: View, position: Int, id: Long ->
                            val ilotr: String = view.findViewById<TextView>(R.id.ilotr).getText().toString()
                            val username: String = view.findViewById<TextView>(R.id.username).getText().toString()
                            val photo: String = view.findViewById<TextView>(R.id.ph).getText().toString()
                            openprofile().execute(ilotr, username, photo)
                        })
                    }
                } else if (hashList.get("er")!!.toInt() != 3) {
                    // Code 3 means no further items, so the list simply ends there.
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                    // Reached for any non-zero code other than 3, including when the retries ran
                    // out.
                    builder.setIcon(R.drawable.connected)
                    builder.setTitle("INTERNET")
                    builder.setMessage(getString(R.string.internetpb))
                    builder.setPositiveButton("ok", DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                    builder.show()
                }
            }
            showProgress(false)
        }
    }

    /**
     * Loads page 1 when the screen is created and builds the list adapter from it.
     */
    private inner class listActivities : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            showProgress(true)
        }

        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            // Creates a new UserFunctions, replacing the one made in onCreate before this task's
            // loop reads aessayer.
            userFunctions = UserFunctions()
            for (i in 0 until userFunctions!!.aessayer) {
                // getlangue must be non-null here because of the !!; page is still 1 unless a
                // MoreActivities load has already run.
                contactListt = userFunctions!!.listActivities(getlangue!!, uid, iduser, page)
                val hashList: HashMap<String, String> = contactListt!!.get(0)
                // Codes 222, 0 and 3 end the retries; any other code sleeps one second and tries
                // again.
                if (hashList.get("er")!!.toInt() == 222) {
                    break
                }
                if (hashList.get("er")!!.toInt() == 0) {
                    break
                }
                if (hashList.get("er")!!.toInt() == 3) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            showProgress(false)
            val hashList: HashMap<String, String> = contactList!!.get(0)
            if (hashList.get("er")!!.toInt() == 0) {
                // The result list becomes the backing list that later pages are appended to.
                thearray = contactList
                if (hashList.get("er")!!.toInt() == 600) {
                    val builderc: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                    builderc.setIcon(R.drawable.connected)
                    builderc.setTitle("INTERNET")
                    builderc.setMessage(getString(R.string.internetpb))
                    builderc.setPositiveButton("ok", DialogInterface.OnClickListener({ dialog: DialogInterface?, whichButton: Int -> }))
                    builderc.show()
                } else {
                    mAdapter = ActivAdapter(this@Activities, thearray)
                    list!!.setAdapter(mAdapter)
                    // Same row-click handling as in MoreActivities: the hidden row fields are
                    // passed to openprofile, which then opens the Profile screen.
                    list!!.setOnItemClickListener({ parent: AdapterView<*>, view: View, position: Int, id: Long ->
                        val ilotr: String = view.findViewById<TextView>(R.id.ilotr).getText().toString()
                        val username: String = view.findViewById<TextView>(R.id.username).getText().toString()
                        val photo: String = view.findViewById<TextView>(R.id.ph).getText().toString()
                        openprofile().execute(ilotr, username, photo)
                    })
                }
            } else if (hashList.get("er")!!.toInt() == 222) {
                // Code 222 shows the empty-folder dialog, and pressing OK finishes this activity,
                // so the user leaves an empty list screen.
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                builder.setIcon(R.drawable.connected)
                builder.setTitle(getString(R.string.emptyfolder))
                builder.setMessage(emptyfolder)
                builder.setPositiveButton("OK", DialogInterface.OnClickListener({ dialogInterface: DialogInterface?, i: Int -> finish() }))
                builder.show()
            } else {
                // Every other code, 3 included, shows the internet-problem dialog and leaves the
                // list empty.
                val builderb: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                builderb.setIcon(R.drawable.connected)
                builderb.setTitle("INTERNET")
                builderb.setMessage(getString(R.string.internetpb))
                builderb.setPositiveButton("ok", DialogInterface.OnClickListener({ dialog: DialogInterface?, whichButton: Int -> }))
                builderb.show()
            }
            showProgress(false)
        }
    }

    /**
     * Fetches another user's profile for a tapped row and opens Profile with it.
     */
    private inner class openprofile : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg  args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                // Passes the row's ilotr, username and photo in args order after the session
                // values. It stops on 0 or 100 and retries on anything else.
                contactListt = userFunctions!!.getInfoProfile(getlangue, uid, iduser, args[0], args[1], args[2])
                val hashList: HashMap<String, String> = contactListt!!.get(0)
                val er: Int = hashList.get("er")!!.toInt()
                when (er) {
                    0 -> break
                    100 -> break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            when (er) {
                0 -> {
                    // The extras username, iduser and uid here are the companion session values;
                    // the tapped user's details come only from the fetched map.
                    val intent: Intent = Intent(getApplicationContext(), Profile::class.java)
                    intent.putExtra("getlangue", getlangue)
                    intent.putExtra("username", username)
                    intent.putExtra("iduser", iduser)
                    intent.putExtra("uid", uid)
                    intent.putExtra("ilotr", hashList.get("ilotr"))
                    intent.putExtra("ulotr", hashList.get("ulotr"))
                    intent.putExtra("photo", hashList.get("photo"))
                    intent.putExtra("job", hashList.get("job"))
                    intent.putExtra("lookingfor", hashList.get("lookingfor"))
                    intent.putExtra("actualrel", hashList.get("actualrel"))
                    intent.putExtra("annonce", hashList.get("annonce"))
                    intent.putExtra("annonce2", hashList.get("annonce2"))
                    intent.putExtra("registered", hashList.get("registered"))
                    intent.putExtra("yeux", hashList.get("yeux"))
                    intent.putExtra("cheuveux", hashList.get("cheuveux"))
                    intent.putExtra("physique", hashList.get("physique"))
                    intent.putExtra("demenage", hashList.get("demenage"))
                    intent.putExtra("fumeur", hashList.get("fumeur"))
                    intent.putExtra("aenfants", hashList.get("aenfants"))
                    intent.putExtra("veuenfants", hashList.get("veuenfants"))
                    intent.putExtra("religion", hashList.get("religion"))
                    intent.putExtra("country", hashList.get("country"))
                    intent.putExtra("age1", hashList.get("age1"))
                    intent.putExtra("rating", hashList.get("rating"))
                    intent.putExtra("lastseen", hashList.get("lastseen"))
                    intent.putExtra("indice", hashList.get("indice"))
                    intent.putExtra("indicet", hashList.get("indicet"))
                    intent.putExtra("astro", hashList.get("astro"))
                    startActivity(intent)
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
                // 600 is retried in doInBackground, so it reaches this branch only from the last
                // attempt.
                600 -> {
                    val builderb: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                    builderb.setIcon(R.drawable.next)
                    builderb.setTitle("INTERNET")
                    builderb.setMessage(internetpb)
                    builderb.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                    builderb.show()
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
                else -> {
                    // Covers 100 and any other code with a fixed English message instead of a
                    // localized string.
                    val builderic: AlertDialog.Builder = AlertDialog.Builder(this@Activities)
                    builderic.setIcon(R.drawable.next)
                    builderic.setTitle("PROBLEM")
                    builderic.setMessage("a problem occured, try again!")
                    builderic.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                    builderic.show()
                    progressBar1!!.setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    /**
     * Shows or hides the progress bar, fading it in or out where animations are available.
     */
    private fun showProgress(show: Boolean) {
        // HONEYCOMB_MR2 is API level 13; older devices skip the animation and only toggle
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime: Int = getResources().getInteger(android.R.integer.config_shortAnimTime)
            // Visibility is set before the fade starts and again when it ends, so the bar finishes
            // in the requested state.
            progressBar1!!.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
            // Fades alpha to 1 or 0 over the platform's short animation duration. The listener is
            // set on the bar's shared animator and handles each later fade too.
            progressBar1!!.animate().setDuration(shortAnimTime.toLong()).alpha(if (show) 1.0f else 0.0f)
                    .setListener(object : AnimatorListenerAdapter() {
                        public override fun onAnimationEnd(animation: Animator) {
                            progressBar1!!.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
                        }
                    })
        } else {
            progressBar1!!.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
        }
    }

    /**
     * Companion fields are shared by every instance of Activities and keep their values after the
     * activity is destroyed; onCreate overwrites them from each new Intent.
     */
    companion object {
        private var username: String? = null
        private var ok: String? = null
        private var dataerror: String? = null
        private var exception: String? = null
        private var serverpb: String? = null
        private var internetpb: String? = null
        private var cancel: String? =null
        private var emptyfolder: String? = null
        private var uid: String? = null
        private var iduser: String? = null
        private var getlangue: String? = null
    }
}
