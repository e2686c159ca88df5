/*
 * Shows search or filter results on the list screen it inherits from Friendslist, and loads
 * further pages as the user scrolls to the end. showList takes the first page, the page count and
 * the filter values from the opening intent. onScroll starts MoreSearch when the last row comes
 * into view and pages remain. MoreSearch fetches the next page with the filter call or the plain
 * search call, retrying a few times, appends the rows to the same array and shows it again at the
 * saved scroll position. The filter values live in the companion, shared by every instance.
 */
package com.valretra.jtaimerais

import android.content.Intent
import android.os.AsyncTask
import android.os.SystemClock
import android.view.View
import android.widget.AbsListView

class Searchlist : Friendslist(), AbsListView.OnScrollListener {
    override val listLayout = R.layout.searchlist
    /**
     * All rows loaded so far; MoreSearch appends each new page to it.
     */
    private var thearray: ArrayList<HashMap<String, String>>? = null
    var FirstVisiblePosition = 0
    /**
     * The lastItem of the previous end-of-list event, so reaching the end starts one load rather
     * than one per scroll event.
     */
    private var preLast = 0
    /**
     * Page 1 comes in the intent; MoreSearch advances page before each fetch, and it stays
     * advanced when every try fails.
     */
    private var page = 1
    private var nbPage = 1

    override fun showList(otherActivityData: Intent) {
        // "1" when Filtering opened this list; its values are then sent again for the next pages.
        filtered = otherActivityData.getStringExtra("filtered")
        sexf = otherActivityData.getStringExtra("sexf")
        ageminf = otherActivityData.getStringExtra("ageminf")
        agemf = otherActivityData.getStringExtra("agemf")
        livinginres = otherActivityData.getStringExtra("livinginres")
        prores = otherActivityData.getStringExtra("prores")
        cityres = otherActivityData.getStringExtra("cityres")
        photof = otherActivityData.getStringExtra("photof")
        thetitle!!.setText(getString(R.string.filternow))
        nbPage = otherActivityData.getStringExtra("nbPage")!!.toInt()
        showSearch(otherActivityData.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>)
        list!!.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
    public override fun onScroll(lw: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastItem: Int = firstVisibleItem + visibleItemCount
        // With 40 rows and 8 visible from row 32, lastItem is 40 and a load starts; preLast is
        // then 40, so the next load waits until new rows move the end further.
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) {
                preLast = lastItem
                FirstVisiblePosition = list!!.getFirstVisiblePosition()
                // firstVisibleItem > 0 keeps a first page that fits on screen without scrolling
                // from loading more.
                if (firstVisibleItem > 0 && page < nbPage) {
                    MoreSearch().execute()
                }
            }
        }
    }

    fun filterclicked(v: View?) {
        val intent: Intent = Intent(getApplicationContext(), Filtering::class.java)
        intent.putExtra("username", username)
        intent.putExtra("iduser", iduser)
        intent.putExtra("uid", uid)
        intent.putExtra("getlangue", getlangue)
        startActivity(intent)
    }

    /**
     * Shows the given members; a tap opens the member's profile.
     */
    private fun showSearch(contactList: ArrayList<HashMap<String, String>>) {
        thearray = contactList
        showMembers(thearray!!)
        list!!.setSelection(FirstVisiblePosition)
    }

    private inner class MoreSearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        protected override fun onPreExecute() {
            progressBar1!!.setVisibility(View.VISIBLE)
        }

        protected override fun doInBackground(vararg args: String?): ArrayList<HashMap<String, String>>? = synchronized(this) {
            var contactListt: ArrayList<HashMap<String, String>>? = null
            page = page + 1
            // Up to aessayer requests (3): er 0, 3 or 100 stops at once, and any other code waits
            // one second and tries again, so two 600 replies followed by a 0 make three requests.
            for (i in 0 until userFunctions!!.aessayer) {
                if (filtered == "1") {
                    contactListt = userFunctions!!.GetFilter(getlangue, uid, username, iduser, "" + page, sexf, ageminf, agemf, livinginres, cityres, photof, prores)
                } else {
                    contactListt = userFunctions!!.getInfoForSearch(getlangue, uid, username, iduser, "" + page)
                }
                val er: Int = contactListt!!.get(0).get("er")!!.toInt()
                if (er == 0 || er == 3 || er == 100) {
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
                showSearch(thearray!!)
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else if (er == 3) {
                progressBar1!!.setVisibility(View.INVISIBLE)
            } else {
                showError(er)
            }
        }
    }

    companion object {
        /**
         * Shared by every Searchlist; each showList sets all of them from its intent, so an absent
         * extra resets one to null.
         */
        private var filtered: String? = null
        private var sexf: String? = null
        private var ageminf: String? = null
        private var agemf: String? = null
        private var livinginres: String? = null
        private var prores: String? = null
        private var cityres: String? = null
        private var photof: String? = null
    }
}
