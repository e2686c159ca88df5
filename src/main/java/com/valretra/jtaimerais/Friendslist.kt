/*
 * Shows a list of members passed in by the launching screen, and sends row taps and the navigation
 * buttons to other screens, fetching from the server first where the next screen needs data.
 * onCreate reads the session extras into the companion fields, applies the requested language,
 * caches the error strings and then calls showList, which subclasses override to fill the list
 * their own way. A row tap and the profile and search buttons each start an AsyncTask. The task
 * calls UserFunctions in the background up to aessayer times, one second apart. In onPostExecute
 * it either starts the next activity with the response copied into extras or shows an error
 * dialog. The progress bar is shown when a task starts and hidden on each finished path, either
 * directly or through showError.
 */
package com.valretra.jtaimerais

import android.app.AlertDialog
import android.app.ListActivity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.Serializable
import java.util.Locale
import library.UserFunctions

/**
 * The member's friends. Seenlist is this screen with its own title; Searchlist adds paging over the same MemberAdapter
 * rows; Inboxlist has its own rows and tasks.
 */
open class Friendslist : ListActivity() {
    /**
     * Each subclass chooses its own layout and title resource here; onCreate and showList read
     * them through these open properties, so a subclass overrides only the values and keeps the
     * shared onCreate.
     */
    protected open val listLayout = R.layout.friendslist
    protected open val listTitle = R.string.amis
    /**
     * Passed on to each screen this one opens; it is "0" when the launching intent has no
     * mIsPremium extra.
     */
    var mIsPremium: String? = null
    var progressBar1: ProgressBar? = null
    protected var thetitle: TextView? = null
    var userFunctions: UserFunctions? = null
    var adapter: MemberAdapter? = null
    var list: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val otherActivityData: Intent = getIntent()
        // These land in the companion fields, which all Friendslist and subclass instances share,
        // so each newly created screen overwrites them for the others, and the tasks read whatever
        // is stored when they run.
        username = otherActivityData.getStringExtra("username")
        iduser = otherActivityData.getStringExtra("iduser")
        uid = otherActivityData.getStringExtra("uid")
        getlangue = otherActivityData.getStringExtra("getlangue")
        mIsPremium = if (otherActivityData.hasExtra("mIsPremium")) otherActivityData.getStringExtra("mIsPremium") else "0"
        // Applies the language in getlangue when it differs from the current configuration's
        // locale string, for example "fr" against "en_US"; it runs before setContentView and the
        // getString calls below so the layout and cached messages come out in that language.
        if (getResources().getConfiguration().locale.toString() != getlangue) {
            val locale: Locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config: Configuration = Configuration()
            config.locale = locale
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics())
        }
        setContentView(listLayout)
        progressBar1 = findViewById(R.id.activityv)
        progressBar1!!.setVisibility(View.INVISIBLE)
        thetitle = findViewById(R.id.thetitle)
        // Cached in the companion for showError and the tasks' dialogs, already in the language
        // set above.
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        emptyfolder = getString(R.string.emptyfolder)
        list = findViewById(android.R.id.list)
        userFunctions = UserFunctions()
        // Called last because subclasses fill the title and list views found above.
        showList(otherActivityData)
    }

    /** Shows the members that the opening screen passes, under the title and their count. */
    protected open fun showList(data: Intent) {
        // With a longue extra of "12" the title is the listTitle text followed by " (12)"; a
        // missing extra is concatenated as the text "null".
        thetitle!!.setText(getString(listTitle) + " (" + data.getStringExtra("longue") + ")")
        // The launching intent must carry contactList, because the non-null cast throws when the
        // extra is missing.
        showMembers(data.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>)
    }

    /** Shows the given members; a tap opens the member's profile. */
    protected fun showMembers(contactList: ArrayList<HashMap<String, String>>) {
        // Each call builds a new adapter over the given rows and replaces any earlier one.
        adapter = MemberAdapter(this@Friendslist, contactList)
        list!!.setAdapter(adapter)
        list!!.setOnItemClickListener({ parent: AdapterView<*>, view: View, position: Int, id: Long ->
            val ilotr: String = view.findViewById<TextView>(R.id.ilotr).getText().toString()
            val username: String = view.findViewById<TextView>(R.id.username).getText().toString()
            val photo: String = view.findViewById<TextView>(R.id.ph).getText().toString()
            openprofile().execute(ilotr, username, photo)
        })
    }

    fun profileclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        // openmyprof fetches with the companion's uid and iduser and opens MyProfile on success,
        // or shows showError's dialog.
        openmyprof().execute(iduser, username)
    }

    fun searchclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        // The four arguments follow getlangue into getInfoForSearch; on success opensearch opens
        // Searchlist with the returned rows.
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        val intent: Intent = Intent(getApplicationContext(), Chat::class.java)
        intent.putExtra("mIsPremium", mIsPremium)
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing Chat in this task is brought forward and the
        // activities above it are closed, instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
    }

    fun inboxclicked(v: View?) {
        val intent: Intent = Intent(getApplicationContext(), Inboxlist::class.java)
        intent.putExtra("mIsPremium", mIsPremium)
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        // Inboxlist is a subclass of this screen, so its onCreate stores these same extras back
        // into the shared companion fields.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
    }

    fun goback(v: View?) {
        finish()
    }

    fun gohome(v: View?) {
        // Only mIsPremium goes to the dashboard, and this screen finishes so it is not left
        // beneath it.
        val intent: Intent = Intent(getApplicationContext(), DashboardActivity::class.java)
        intent.putExtra("mIsPremium", mIsPremium)
        startActivity(intent)
        finish()
    }

    /**
     * Maps an er status to a dialog: 100 shows dataerror, 500 exception, 50 serverpb, 3
     * emptyfolder, and any other value, for example 7, falls to internetpb. It also hides the
     * progress bar, which the tasks leave visible on their error paths.
     */
    protected fun showError(er: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@Friendslist)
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
        // The empty listener still closes the dialog, since AlertDialog buttons dismiss it after
        // their handler runs.
        builder.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
        builder.show()
        progressBar1!!.setVisibility(View.INVISIBLE)
    }

    private inner class openprofile : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        /**
         * Calls getInfoProfile up to aessayer times, one second apart, and stops early on er 0 or
         * 100; any other status is retried, and the last response is returned whatever it says.
         * aessayer must be at least 1, since a null result fails the !! in onPostExecute.
         */
        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.getInfoProfile(getlangue, uid, iduser, args[0], args[1], args[2])
                // Row 0 of each response carries er as a decimal string; a missing or non-numeric
                // value throws here and ends the task.
                val er: Int = contactListt!!.get(0).get("er")!!.toInt()
                if (er == 0 || er == 100) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            // Copies 24 fields of row 0 into the Profile extras; a key missing from the row is
            // passed as a null extra.
            if (er == 0) {
                val intent: Intent = Intent(getApplicationContext(), Profile::class.java)
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("mIsPremium", mIsPremium)
                for (key in arrayOf("ilotr", "ulotr", "photo", "job", "lookingfor", "actualrel", "annonce", "annonce2", "registered", "yeux", "cheuveux", "physique", "demenage", "fumeur", "aenfants", "veuenfants", "religion", "country", "age1", "rating", "lastseen", "indice", "indicet", "astro")) {
                    intent.putExtra(key, hashList.get(key))
                }
                startActivity(intent)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@Friendslist)
                builder.setIcon(R.drawable.next)
                // This task does not use showError: only 600 gets its own message, and every other
                // status, 100 included, shows the fixed problem text.
                if (er == 600) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                } else {
                    builder.setTitle("PROBLEM")
                    builder.setMessage("a problem occured, try again!")
                }
                builder.setPositiveButton(ok, DialogInterface.OnClickListener({ dialog: DialogInterface?, which: Int -> }))
                builder.show()
                progressBar1!!.setVisibility(View.INVISIBLE)
            }
        }
    }

    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        /**
         * Same retry rule as openprofile: up to aessayer calls to getInfoForSearch, leaving the
         * loop on er 0 or 100.
         */
        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.getInfoForSearch(getlangue, args[0], args[1], args[2], args[3])
                val er: Int = contactListt!!.get(0).get("er")!!.toInt()
                if (er == 0 || er == 100) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val er: Int = contactList!!.get(0).get("er")!!.toInt()
            if (er == 0) {
                val intent: Intent = Intent(getApplicationContext(), Searchlist::class.java)
                intent.putExtra("filtered", "0")
                intent.putExtra("mIsPremium", mIsPremium)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("getlangue", getlangue)
                // nbPage is taken from row 0 for Searchlist, and the whole response list goes as
                // contactList; the Serializable cast picks the putExtra overload that can carry
                // it.
                intent.putExtra("nbPage", contactList.get(0).get("nbPage"))
                intent.putExtra("contactList", contactList as Serializable)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(intent, 0)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                showError(er)
            }
        }
    }

    private inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        /**
         * Unlike the other two tasks, this loop stops only on er 0, so a 100 is retried until
         * aessayer calls have been made.
         */
        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
                if (contactListt!!.get(0).get("er")!!.toInt() == 0) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val hashList: HashMap<String, String> = contactList!!.get(0)
            val er: Int = hashList.get("er")!!.toInt()
            // Copies 20 fields of row 0, which MyProfile reads back by the same keys, along with
            // the session values.
            if (er == 0) {
                val intent: Intent = Intent(getApplicationContext(), MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("mIsPremium", mIsPremium)
                for (key in arrayOf("email", "photo", "livingin", "livinginc", "job", "lookingfor", "actualrel", "annonce", "registered", "yeux", "cheuveux", "physique", "demenage", "fumeur", "aenfants", "veuenfants", "religion", "country", "age1", "rating")) {
                    intent.putExtra(key, hashList.get(key))
                }
                intent.putExtra("getlangue", getlangue)
                startActivity(intent)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                showError(er)
            }
        }
    }

    /**
     * Static state that Friendslist and all its subclasses share: onCreate writes it, and the
     * tasks and click handlers read it later, possibly after another screen has overwritten it.
     */
    companion object {
        var username: String? = null
        var ok: String? = null
        var dataerror: String? = null
        var exception: String? = null
        var serverpb: String? = null
        var internetpb: String? = null
        var emptyfolder: String? = null
        var uid: String? = null
        var iduser: String? = null
        var getlangue: String? = null
    }
}
