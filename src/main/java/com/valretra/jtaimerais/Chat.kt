/*
 * Shows a list of chat contacts and lets the user open a private chat or move to search, inbox,
 * profile or home. onCreate reads the user's identity and language from the launching Intent into
 * companion fields, applies the language and caches localized strings. It then starts
 * reloadcontent to fill the list. Each navigation action runs an AsyncTask that fetches data
 * through UserFunctions off the UI thread, then on the UI thread either starts the next activity
 * with the results as extras or shows an error dialog. Every result list carries a numeric status
 * in its first map under "er", where 0 means success.
 */
package com.valretra.jtaimerais

import android.app.AlertDialog
import android.app.ListActivity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import library.ISNSocket
import library.UserFunctions
import org.json.JSONObject

/**
 * Extends ListActivity, so the layout set in onCreate must contain a ListView with id
 * android.R.id.list, or ListActivity throws when the content is set.
 */
class Chat : ListActivity() {


    /**
     * Set in onCreate before any task starts; every task dereferences it with !!, so no task may
     * run before onCreate assigns it.
     */
    var userFunctions: UserFunctions? = null
    var progressBar1: ProgressBar? = null
    var internet: ImageView? = null
    var list: ListView? = null
    var adapter: InboxAdapter? = null
    var thetitle: TextView? = null
    var contacts: JSONObject? = null
    /**
     * Forwarded unchanged to every activity this screen opens, so premium status survives
     * navigation.
     */
    var mIsPremium: String? = null


    public override fun onCreate(onSavedInstanceState: Bundle?) {
        super.onCreate(onSavedInstanceState)


        val getinfoforhome = intent
        // These are companion fields, so they are shared by all Chat instances and overwritten by
        // each onCreate; getStringExtra returns null when the extra is absent.
        username = getinfoforhome.getStringExtra("username")
        iduser = getinfoforhome.getStringExtra("iduser")
        uid = getinfoforhome.getStringExtra("uid")
        getlangue = getinfoforhome.getStringExtra("getlangue")

        // Defaults to "0" rather than null when the launcher sent no premium flag.
        if (getinfoforhome.hasExtra("mIsPremium")) {

            mIsPremium = getinfoforhome.getStringExtra("mIsPremium")
        } else {
            mIsPremium = "0"
        }

        // The language override below runs only when the chosen language differs from the current one.
        if (!resources.configuration.locale.toString().equals(getlangue)) {

            // The comparison above uses the full locale string, so a device locale of "fr_FR" and
            // getlangue "fr" count as different and this block still runs.
            val config = Configuration()
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            config.locale = locale
            // Must run before setContentView and the getString calls below, so that both the
            // inflated layout and the cached strings use the chosen language.
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }

        // ListActivity looks up android.R.id.list when this content is set.
        setContentView(R.layout.chat_online_members)

        thetitle = findViewById<TextView>(R.id.thetitle)
        progressBar1 = findViewById<ProgressBar>(R.id.activityv)


        // Starts hidden; reloadcontent's onPreExecute makes it visible again almost at once.
        progressBar1!!.setVisibility(ProgressBar.INVISIBLE)
        internet = findViewById<ImageView>(R.id.internet)


        // Cached in companion fields so the task classes can build dialogs from them; they are
        // loaded here after the locale override so they come out in the chosen language.
        cancel = getString(R.string.cancel)
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        pleasewaitc = getString(R.string.pleasewait_content)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        emptyfolder = getString(R.string.emptyfolder)

        thetitle!!.text = getString(R.string.chattitle)

        userFunctions = UserFunctions()


        // Initial load of the contact list; the list and its click handling are only set up in the
        // task's onPostExecute.
        reloadcontent().execute()



        // Started with the application context, not the activity, and given this screen's page
        // name plus the user's ids.
        val mc = ISNSocket()
        mc.setPage("chat")
        mc.start(applicationContext, iduser, uid)


    }

    /**
     * Each handler takes a View so it can be bound as a click callback; it shows the progress bar
     * at once, and the task's onPreExecute sets it again.
     */
    fun profileclicked(v: View) {
        progressBar1!!.visibility = ProgressBar.VISIBLE

        // openmyprof ignores these arguments and reads uid and iduser from the companion fields
        // instead.
        openmyprof().execute(iduser, username)
    }

    fun searchclicked(v: View) {
        progressBar1!!.visibility = ProgressBar.VISIBLE

        // Argument order must match how opensearch's doInBackground reads param[0] through
        // param[3].
        opensearch().execute(uid, username, iduser, "1")
    }


    fun chatclicked(v: View) {
        progressBar1!!.visibility = ProgressBar.VISIBLE

        // openchat uses only param[0] as the uid; on success it restarts this same screen.
        openchat().execute(uid, username)
    }

    fun inboxclicked(v: View) {
        progressBar1!!.visibility = ProgressBar.VISIBLE

        openinbox().execute(uid, username, iduser, "1")
    }

    /**
     * Finishes this screen and returns to whatever is below it in the task.
     */
    fun goback(v: View) {
        finish()

    }

    /**
     * Only the premium flag is passed to the dashboard; the user's ids are not sent.
     */
    fun gohome(v: View) {

        val i = Intent(applicationContext, DashboardActivity::class.java)
        i.putExtra("mIsPremium", mIsPremium)
        startActivity(i)

    }


    public override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Fetches the chat contact list and binds it to the ListView; any execute arguments are
     * ignored.
     */
    private inner class reloadcontent : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        override fun onPreExecute() {

            progressBar1!!.visibility = ProgressBar.VISIBLE


        }


        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            return userFunctions!!.getInfoForChat(getlangue, uid, iduser)


        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {

            // Requires a non-empty list whose first map has an "er" key holding an integer string;
            // a missing key throws at er!! and a non-numeric value throws NumberFormatException.
            val er = contactList[0]["er"]
            if (Integer.parseInt(er!!) == 0) {


                // The ListView is looked up and the adapter replaced on every successful load;
                // each row click starts a new openit task with the clicked row view.
                list = findViewById<ListView>(android.R.id.list)
                // Pass results to InboxAdapter
                adapter = InboxAdapter(this@Chat, contactList)

                // Binds the Adapter to the ListView
                list!!.adapter = adapter

                // Capture clicks on ListView items
                list!!.setOnItemClickListener { parent, view, position, id ->


                    openit().execute(view)
                }

                progressBar1!!.visibility = ProgressBar.INVISIBLE
                internet!!.setImageResource(R.drawable.connected)


            } else {
                // On failure the progress bar is left visible and the connection icon switches to
                // notconnected.
                progressBar1!!.visibility = ProgressBar.VISIBLE
                internet!!.setImageResource(R.drawable.notconnected)
            }

        }

    }

    /**
     * Runs a search through UserFunctions and, on success, opens Searchlist with the first page of
     * results.
     */
    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        override fun onPreExecute() {

            progressBar1!!.visibility = ProgressBar.VISIBLE


        }


        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            return userFunctions!!.getInfoForSearch(getlangue, param[0], param[1], param[2], param[3])
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {

            val er = contactList[0]["er"]
            if (Integer.parseInt(er!!) == 0) {

                // Passed as "0" to Searchlist under the key "filtered".
                val filtered = "0"
                val nbPage = contactList[0]["nbPage"]


                val rt = Intent(applicationContext, Searchlist::class.java)
                rt.putExtra("filtered", filtered)
                rt.putExtra("username", username)
                rt.putExtra("iduser", iduser)
                rt.putExtra("uid", uid)
                rt.putExtra("getlangue", getlangue)
                rt.putExtra("mIsPremium", mIsPremium)
                rt.putExtra("nbPage", nbPage)
                // The whole ArrayList of HashMaps goes as a Serializable extra, so it is copied
                // into the Intent and the receiver gets its own list.
                rt.putExtra("contactList", contactList)
                // With FLAG_ACTIVITY_CLEAR_TOP, if a Searchlist is already in the task, the
                // activities above it are closed instead of stacking another copy.
                rt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(rt, 0)


                progressBar1!!.visibility = ProgressBar.INVISIBLE

            } else {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                // Status codes map to messages as 100 to dataerror, 500 to exception, 50 to
                // serverpb and 3 to emptyfolder; any other value shows internetpb, so an "er" of
                // "7" shows the internet message.
                if (Integer.parseInt(er) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(er) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(er) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (Integer.parseInt(er) == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                // The OK handler does nothing; pressing it only dismisses the dialog.
                builder.setPositiveButton(ok
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.show()
                progressBar1!!.visibility = ProgressBar.INVISIBLE

            }

        }
    }

    /**
     * Reloads chat data for the given uid and, on success, restarts Chat with the data as extras.
     */
    private inner class openchat : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = ProgressBar.VISIBLE

        }


        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            return userFunctions!!.getInfoForChat(getlangue, param[0], iduser)
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            val er = contactList[0]["er"]

            // Starting Chat with FLAG_ACTIVITY_CLEAR_TOP while this Chat is on top finishes and
            // recreates it in standard launch mode, so onCreate runs again and starts a new
            // reloadcontent.
            if (Integer.parseInt(er!!) == 0) {


                val rt = Intent(applicationContext, Chat::class.java)
                rt.putExtra("mIsPremium", mIsPremium)
                rt.putExtra("getlangue", getlangue)
                rt.putExtra("username", username)
                rt.putExtra("iduser", iduser)
                rt.putExtra("uid", uid)
                rt.putExtra("contactList",
                        contactList)
                rt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(rt, 0)

                progressBar1!!.visibility = ProgressBar.INVISIBLE

            } else if (Integer.parseInt(er) == 600) {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                builder.setTitle("INTERNET")
                builder.setMessage(internetpb)
                builder.setPositiveButton(ok
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.show()
                progressBar1!!.visibility = ProgressBar.INVISIBLE


            } else {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                builder.setTitle("PROBLEM")
                builder.setMessage("a problem occured, try again!")
                builder.setPositiveButton(ok
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.show()
                progressBar1!!.visibility = ProgressBar.INVISIBLE

            }

        }
    }

    /**
     * Loads the user's own profile and opens MyProfile with every field as a separate extra.
     */
    private inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {

        override fun onPreExecute() {

            progressBar1!!.visibility = ProgressBar.VISIBLE
        }


        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            return userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            val er = contactList[0]["er"]
            if (Integer.parseInt(er!!) == 0) {
                // Each field comes from the first map; a key the response lacks yields null and is
                // passed on as a null extra.
                val photo = contactList[0]["photo"]
                val email = contactList[0]["email"]
                val job = contactList[0]["job"]
                val lookingfor = contactList[0]["lookingfor"]
                val actualrel = contactList[0]["actualrel"]
                val annonce = contactList[0]["annonce"]
                val registered = contactList[0]["registered"]
                val yeux = contactList[0]["yeux"]
                val cheuveux = contactList[0]["cheuveux"]
                val physique = contactList[0]["physique"]
                val demenage = contactList[0]["demenage"]
                val fumeur = contactList[0]["fumeur"]
                val aenfants = contactList[0]["aenfants"]
                val veuenfants = contactList[0]["veuenfants"]
                val religion = contactList[0]["religion"]
                val country = contactList[0]["country"]
                val age1 = contactList[0]["age1"]
                val rating = contactList[0]["rating"]
                val livingin = contactList[0]["livingin"]
                val livinginc = contactList[0]["livinginc"]


                val iter = Intent(applicationContext, MyProfile::class.java)
                iter.putExtra("username", username)
                iter.putExtra("iduser", iduser)
                iter.putExtra("uid", uid)
                iter.putExtra("mIsPremium", mIsPremium)
                iter.putExtra("email", email)
                iter.putExtra("photo", photo)
                iter.putExtra("livingin", livingin)
                iter.putExtra("livinginc", livinginc)
                iter.putExtra("job", job)
                iter.putExtra("lookingfor", lookingfor)
                iter.putExtra("actualrel", actualrel)
                iter.putExtra("annonce", annonce)
                iter.putExtra("registered", registered)
                iter.putExtra("yeux", yeux)
                iter.putExtra("cheuveux", cheuveux)
                iter.putExtra("physique", physique)
                iter.putExtra("demenage", demenage)
                iter.putExtra("fumeur", fumeur)
                iter.putExtra("aenfants", aenfants)
                iter.putExtra("veuenfants", veuenfants)
                iter.putExtra("religion", religion)
                iter.putExtra("country", country)
                iter.putExtra("age1", age1)
                iter.putExtra("rating", rating)
                iter.putExtra("getlangue", getlangue)
                startActivity(iter)

                progressBar1!!.visibility = ProgressBar.INVISIBLE

            } else {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                if (Integer.parseInt(er) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(er) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(er) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok
                ) { dialog, id ->

                }
                // Both buttons only dismiss the dialog.
                builder.setNegativeButton(cancel
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.create()
                builder.show()
                progressBar1!!.visibility = ProgressBar.INVISIBLE

            }

        }
    }

    /**
     * Loads the first inbox page and opens Inboxlist with it.
     */
    private inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = ProgressBar.VISIBLE

        }


        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>> {
            // GetInbox takes the language last, unlike the other UserFunctions calls here, which
            // take it first.
            return userFunctions!!.GetInbox(param[0], param[1], param[2], param[3], getlangue)
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            val er = contactList[0]["er"]

            if (Integer.parseInt(er!!) == 0) {


                val nbPage = contactList[0]["nbPage"]

                val i = Intent(applicationContext, Inboxlist::class.java)
                i.putExtra("mIsPremium", mIsPremium)
                i.putExtra("getlangue", getlangue)
                i.putExtra("username", username)
                i.putExtra("iduser", iduser)
                i.putExtra("uid", uid)
                i.putExtra("nbPage", nbPage)
                i.putExtra("contactList", contactList)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(i, 0)

                progressBar1!!.visibility = ProgressBar.INVISIBLE

            } else {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                if (Integer.parseInt(er) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(er) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(er) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else if (Integer.parseInt(er) == 3) {
                    builder.setTitle("EMPTY FOLDER")
                    builder.setMessage(emptyfolder)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.show()
                progressBar1!!.visibility = ProgressBar.INVISIBLE

            }

        }
    }

    /**
     * Opens the private chat for the list row the user tapped, retrying the fetch when the server
     * reports an error.
     */
    private inner class openit : AsyncTask<View, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {


            progressBar1!!.visibility = ProgressBar.VISIBLE

        }


        override fun doInBackground(vararg param: View): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                // The recipient id, invitation value and other user's name are read from the text
                // of the row's photo, ilotr and usernamei TextViews.
                val idrec = param[0].findViewById<TextView>(R.id.photo)
                val sidrec = idrec.text.toString()
                val invitation = param[0].findViewById<TextView>(R.id.ilotr)
                val sinvitation = invitation.text.toString()
                val chatwith = param[0].findViewById<TextView>(R.id.usernamei)
                val schatwith = chatwith.text.toString()
                var reporting: ArrayList<HashMap<String, String>>? = null
                // Retry until the chat loads (0) or comes back empty (3)
                for (i in 0 until userFunctions!!.aessayer) {

                    reporting = userFunctions!!.getChatPrivate3(getlangue, iduser, uid, sidrec, schatwith, sinvitation, 0, 0, -1)
                    val er = reporting!![0]["er"]


                    if (Integer.parseInt(er!!) == 0 || (Integer.parseInt(er) == 3)) {

                        break
                    }
                    // Blocks only this background thread for one second between attempts.
                    SystemClock.sleep(1000)
                }
                return reporting
            }


        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            // Captured before trimming, so the header values read below still come from the
            // original first map even after it is removed from the list.
            val first = contactList[0]
            val er = first["er"]
            if (Integer.parseInt(er!!) == 0 || (Integer.parseInt(er) == 3)) {

                // Keeps only the last 20 entries: with 27 entries, 7 are removed from the front,
                // leaving the original entries 7 through 26.
                if (contactList.size > 20) {

                    val nabas = contactList.size - 20


                    for (k2 in 0 until nabas) {


                        contactList.removeAt(0)

                    }
                }

                val titre = first["titre"]
                val idchat = first["idchat"]
                val photo = first["photo"]
                val reponse = first["reponse"]

                val ti = Intent(applicationContext, ChatPrivateActivity::class.java)
                ti.putExtra("titre", titre)
                ti.putExtra("photo", photo)
                ti.putExtra("idchat", idchat)
                ti.putExtra("reponse", reponse)
                ti.putExtra("username", username)
                ti.putExtra("getlangue", getlangue)
                ti.putExtra("iduser", iduser)
                ti.putExtra("uid", uid)
                // The trimmed list of at most 20 entries is what ChatPrivateActivity receives.
                ti.putExtra("contactList", contactList)

                startActivity(ti)

            } else {

                val builder = AlertDialog.Builder(this@Chat)
                builder.setIcon(R.drawable.next)
                // Same mapping as the other tasks but with no case for 3, because 3 counts as
                // success here and opens the chat.
                if (Integer.parseInt(er) == 100) {
                    builder.setTitle("Error")
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(er) == 500) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(exception)
                } else if (Integer.parseInt(er) == 50) {
                    builder.setTitle("INTERNET")
                    builder.setMessage(serverpb)
                } else {
                    builder.setTitle("INTERNET")
                    builder.setMessage(internetpb)
                }
                // OK is set as the negative button here, not the positive one; it only dismisses
                // the dialog.
                builder.setNegativeButton(ok
                ) { dialog, id ->

                }
                // to show the warning dialog
                builder.create()
                builder.show()


            }
            // Runs in both branches, so the progress bar is hidden whether the chat opened or an
            // error showed.
            progressBar1!!.visibility = ProgressBar.INVISIBLE


        }

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()


    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Companion fields act as static state for the whole process: a second Chat's onCreate
     * overwrites the identity, language and strings that tasks of any earlier Chat instance will
     * read.
     */
    companion object {
        private val TAG_IDCHAT = "idchat"
        private val TAG_HOWON = "howon"
        private val TAG_TITRE = "titre"

        private val TAG_DESCRIPTION = "description"

        /**
         * Identity values copied from the launching Intent in onCreate and read by every task and
         * outgoing Intent.
         */
        private var username: String? = null
        private var iduser: String? = null
        private var uid: String? = null

        private var getlangue: String? = null


        private var yes: String? = null


        private var cancel: String? = null
        private var no: String? = null
        private var pleasewaitc: String? = null

        /**
         * Localized dialog messages, filled in onCreate after the language override.
         */
        private var serverpb: String? = null
        private var exception: String? = null
        private var internetpb: String? = null
        private var ok: String? = null
        private var dataerror: String? = null
        private var emptyfolder: String? = null
    }

}
