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
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.Serializable
import java.util.Locale
import library.UserFunctions

class Inboxlist : ListActivity(), AbsListView.OnScrollListener {
    var mIsPremium: String? = null
    var progressBar1: ProgressBar? = null
    protected var thetitle: TextView? = null
    var userFunctions: UserFunctions? = null
    private var thearray: ArrayList<HashMap<String, String>>? = null
    var adapter: InboxAdapter? = null
    var list: ListView? = null
    var FirstVisiblePosition = 0
    private var preLast = 0
    private var page = 1
    private var nbPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val otherActivityData: Intent = getIntent()
        username = otherActivityData.getStringExtra("username")
        iduser = otherActivityData.getStringExtra("iduser")
        uid = otherActivityData.getStringExtra("uid")
        getlangue = otherActivityData.getStringExtra("getlangue")
        mIsPremium = if (otherActivityData.hasExtra("mIsPremium")) otherActivityData.getStringExtra("mIsPremium") else "0"
        if (getResources().getConfiguration().locale.toString() != getlangue) {
            val locale: Locale = Locale(getlangue)
            Locale.setDefault(locale)
            val config: Configuration = Configuration()
            config.locale = locale
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics())
        }
        setContentView(R.layout.inboxlist)
        progressBar1 = findViewById(R.id.activityv)
        progressBar1!!.setVisibility(View.INVISIBLE)
        thetitle = findViewById(R.id.thetitle)
        thetitle!!.setText(getString(R.string.action_inbox))
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        emptyfolder = getString(R.string.emptyfolder)
        list = findViewById(android.R.id.list)
        userFunctions = UserFunctions()
        // DashboardActivity opens the inbox without a list, so the first page is loaded here.
        if (otherActivityData.hasExtra("contactList")) {
            nbPage = otherActivityData.getStringExtra("nbPage")!!.toInt()
            showInbox(otherActivityData.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>)
        } else {
            listInbox().execute()
        }
        list!!.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    public override fun onScroll(lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastItem: Int = firstVisibleItem + visibleItemCount
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) {
                preLast = lastItem
                FirstVisiblePosition = list!!.getFirstVisiblePosition()
                if (firstVisibleItem > 0 && page < nbPage) {
                    MoreInbox().execute()
                }
            }
        }
    }

    fun profileclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        openmyprof().execute(iduser, username)
    }

    fun searchclicked(v: View?) {
        progressBar1!!.setVisibility(View.VISIBLE)
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        val intent: Intent = Intent(getApplicationContext(), Chat::class.java)
        intent.putExtra("mIsPremium", mIsPremium)
        intent.putExtra("getlangue", getlangue)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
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
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, 0)
    }

    fun goback(v: View?) {
        finish()
    }

    fun gohome(v: View?) {
        val intent: Intent = Intent(getApplicationContext(), DashboardActivity::class.java)
        intent.putExtra("mIsPremium", mIsPremium)
        startActivity(intent)
        finish()
    }

    /**
     * Shows the given rows; a tap opens that conversation as Chat does.
     */
    private fun showInbox(contactList: ArrayList<HashMap<String, String>>) {
        thearray = contactList
        adapter = InboxAdapter(this@Inboxlist, thearray)
        list!!.setAdapter(adapter)
        list!!.setSelection(FirstVisiblePosition)
        list!!.setOnItemClickListener({ parent: AdapterView<*>, view: View, position: Int, id: Long ->
            openit().execute(view)
        })
    }

    private fun showError(er: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@Inboxlist)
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

    private inner class listInbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.GetInbox(uid, username, iduser, "" + page, getlangue)
                val er: Int = contactListt!!.get(0).get("er")!!.toInt()
                if (er == 0 || er == 3) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val er: Int = contactList!!.get(0).get("er")!!.toInt()
            if (er == 0) {
                nbPage = contactList.get(0).get("nbPage")!!.toInt()
                showInbox(contactList)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                showError(er)
            }
        }
    }

    private inner class MoreInbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            page = page + 1
            for (i in 0 until userFunctions!!.aessayer) {
                contactListt = userFunctions!!.GetInbox(uid, username, iduser, "" + page, getlangue)
                val er: Int = contactListt!!.get(0).get("er")!!.toInt()
                if (er == 0 || er == 3) {
                    break
                }
                SystemClock.sleep(1000)
            }
            return@synchronized contactListt
        }

        protected override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val er: Int = contactList!!.get(0).get("er")!!.toInt()
            if (er == 0) {
                thearray!!.addAll(contactList)
                showInbox(thearray!!)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else if (er == 3) {
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                showError(er)
            }
        }
    }

    /**
     * Opens the private chat of a tapped row, as Chat does.
     */
    private inner class openit : AsyncTask<View, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg param: View): ArrayList<HashMap<String, String>>? {
            synchronized(this) {
                val sidrec = (param[0].findViewById<View>(R.id.photo) as TextView).text.toString()
                val sinvitation = (param[0].findViewById<View>(R.id.ilotr) as TextView).text.toString()
                val schatwith = (param[0].findViewById<View>(R.id.usernamei) as TextView).text.toString()
                var reporting: ArrayList<HashMap<String, String>>? = null
                for (i in 0 until userFunctions!!.aessayer) {
                    reporting = userFunctions!!.getChatPrivate3(getlangue, iduser, uid, sidrec, schatwith, sinvitation, 0, 0, -1)
                    val er = reporting!![0]["er"]
                    if (Integer.parseInt(er!!) == 0 || (Integer.parseInt(er) == 3)) {
                        break
                    }
                    SystemClock.sleep(1000)
                }
                return reporting
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            val first = contactList[0]
            val er = first["er"]
            if (Integer.parseInt(er!!) == 0 || (Integer.parseInt(er) == 3)) {
                // Only the last 20 entries are passed on, as Chat does.
                while (contactList.size > 20) {
                    contactList.removeAt(0)
                }
                val ti = Intent(applicationContext, ChatPrivateActivity::class.java)
                ti.putExtra("titre", first["titre"])
                ti.putExtra("photo", first["photo"])
                ti.putExtra("idchat", first["idchat"])
                ti.putExtra("reponse", first["reponse"])
                ti.putExtra("username", username)
                ti.putExtra("getlangue", getlangue)
                ti.putExtra("iduser", iduser)
                ti.putExtra("uid", uid)
                ti.putExtra("contactList", contactList)
                startActivity(ti)
                progressBar1!!.visibility = ProgressBar.INVISIBLE
            } else {
                showError(Integer.parseInt(er))
            }
        }
    }

    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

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

    companion object {
        private var username: String? = null
        private var ok: String? = null
        private var dataerror: String? = null
        private var exception: String? = null
        private var serverpb: String? = null
        private var internetpb: String? = null
        private var emptyfolder: String? = null
        private var uid: String? = null
        private var iduser: String? = null
        private var getlangue: String? = null
    }
}
