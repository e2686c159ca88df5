/*
 * Shows the member's inbox as a paged list, loads further pages as the user scrolls to the end,
 * and opens a conversation when a row is tapped. It reuses Friendslist's onCreate, session fields,
 * progress bar and showError, and replaces only showList: the rows come from the launching intent
 * or, when it has none, from listInbox fetching the current page. onScroll starts MoreInbox once
 * for each new list end while page is below nbPage. MoreInbox appends its rows to thearray, and
 * showInbox rebuilds the adapter and restores the first visible position that onScroll recorded.
 */
package com.valretra.jtaimerais

import android.content.Intent
import android.os.AsyncTask
import android.os.SystemClock
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView

class Inboxlist : Friendslist(), AbsListView.OnScrollListener {
    /**
     * The rows on screen; MoreInbox appends to this same list before showing it again.
     */
    private var thearray: ArrayList<HashMap<String, String>>? = null
    /**
     * Recorded when the end of the list is reached, so showInbox can scroll the rebuilt list back
     * to where the user was.
     */
    var FirstVisiblePosition = 0
    /**
     * The lastItem that last triggered a load check; it keeps one end position from starting more
     * than one load.
     */
    private var preLast = 0
    /**
     * page is the last page requested and nbPage the count the server reported; more pages load
     * only while page < nbPage.
     */
    private var page = 1
    private var nbPage = 1

    override fun showList(otherActivityData: Intent) {
        thetitle!!.setText(getString(R.string.action_inbox))
        // DashboardActivity opens the inbox without a list, so the first page is loaded here.
        if (otherActivityData.hasExtra("contactList")) {
            // Whenever contactList is present, nbPage must also be a numeric string extra.
            nbPage = otherActivityData.getStringExtra("nbPage")!!.toInt()
            showInbox(otherActivityData.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>)
        } else {
            listInbox().execute()
        }
        // Attached in both branches, so paging works whether the first page came in the intent or
        // from listInbox.
        list!!.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    /**
     * Example: firstVisibleItem 12, visibleItemCount 8 and totalItemCount 20 give lastItem 20, the
     * end of the list. If preLast was not 20, it becomes 20, and with page 1 of nbPage 3 MoreInbox
     * runs; later callbacks at the same end are skipped. A list that fits on screen has first
     * visible item 0 and never pages.
     */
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

    /**
     * Shows the given rows; a tap opens that conversation as Chat does.
     */
    private fun showInbox(contactList: ArrayList<HashMap<String, String>>) {
        thearray = contactList
        // A new InboxAdapter is set on each call, which resets the scroll, so setSelection right
        // after puts it back.
        list!!.setAdapter(InboxAdapter(this@Inboxlist, thearray))
        list!!.setSelection(FirstVisiblePosition)
        list!!.setOnItemClickListener({ parent: AdapterView<*>, view: View, position: Int, id: Long ->
            openit().execute(view)
        })
    }

    private inner class listInbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                // Same retry pattern as Friendslist's tasks, but here er 3 also ends the loop.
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
            // Only 0 counts as success; a 3 reaches showError and its emptyfolder dialog.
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
            // Advanced before fetching, so this call asks for the page after the last one
            // requested.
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
                // The new rows are appended to the shown list; showInbox then rebuilds the adapter
                // over it and scrolls back to FirstVisiblePosition.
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
                // The three values come from the tapped row's photo, ilotr and usernamei TextViews
                // and go to getChatPrivate3 in that order after the session ids.
                val sidrec = param[0].findViewById<TextView>(R.id.photo).text.toString()
                val sinvitation = param[0].findViewById<TextView>(R.id.ilotr).text.toString()
                val schatwith = param[0].findViewById<TextView>(R.id.usernamei).text.toString()
                var reporting: ArrayList<HashMap<String, String>>? = null
                for (i in 0 until userFunctions!!.aessayer) {
                    // Retried up to aessayer times, one second apart, until er is 0 or 3.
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
            // first is read before the trim below, so the titre, photo, idchat and reponse extras
            // come from the response's original row 0. With 25 rows, rows 0 to 4 are removed but
            // their header values are still passed.
            val first = contactList[0]
            val er = first["er"]
            // Both 0 and 3 open the chat; any other status goes to showError.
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
}
