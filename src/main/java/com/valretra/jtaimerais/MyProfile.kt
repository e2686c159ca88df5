/*
 * Shows the member's own profile from intent extras and offers buttons to the album, search, chat,
 * inbox and dashboard screens. onCreate reads the session values, applies the language, fills the
 * text views and photo, and then starts an ISNSocket for this page. Only search needs the server
 * first: opensearch fetches with retries in the background, then either opens Searchlist or shows
 * a dialog chosen by the er status. Unlike Friendslist, this screen keeps its session values in
 * its own instance fields.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import library.ISNSocket
import library.UserFunctions

/**
 * The member's own profile, shown from the extras its callers copy out of getInfoMyProfile.
 */
class MyProfile : Activity() {

    /**
     * Read from the intent in onCreate and kept per instance, unlike Friendslist's shared
     * companion fields.
     */
    var uid: String? = null
    var iduser: String? = null
    var username: String? = null
    var getlangue: String? = null
    var mIsPremium: String? = null
    /**
     * Localised messages for opensearch's error dialog, filled after the language is applied.
     */
    var ok: String? = null
    var dataerror: String? = null
    var exception: String? = null
    var serverpb: String? = null
    var internetpb: String? = null
    var emptyfolder: String? = null
    var progressBar1: ProgressBar? = null
    var userFunctions: UserFunctions? = null
    /**
     * Base of the member's own photo address; onCreate appends iduser and ".jpg".
     */
    private val downloadUrl = "https://www.appsite.example/users/profiles/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle1 = intent
        getlangue = bundle1.getStringExtra("getlangue")
        username = bundle1.getStringExtra("username")
        iduser = bundle1.getStringExtra("iduser")
        uid = bundle1.getStringExtra("uid")
        // Defaults to "1" when the extra is absent, where Friendslist defaults to "0".
        mIsPremium = if (bundle1.hasExtra("mIsPremium")) {
            bundle1.getStringExtra("mIsPremium")
        } else {
            "1"
        }
        val region = resources.configuration.locale.toString()
        // Switches resources to getlangue before setContentView so the layout and strings come out
        // in that language; getlangue!! throws when the extra is missing.
        if (region != getlangue) {
            val locale = Locale(getlangue!!)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(config,
                    baseContext.resources.displayMetrics)
        }
        setContentView(R.layout.myprofile)
        progressBar1 = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar1!!.visibility = View.INVISIBLE
        // Concatenation turns a missing extra into the text "null", for example the username
        // followed by ", null" when age1 is absent.
        findViewById<TextView>(R.id.usernamet).text = username + ", " + bundle1.getStringExtra("age1")
        findViewById<TextView>(R.id.email).text = bundle1.getStringExtra("email")
        // Shows livinginc, a comma, then livingin.
        findViewById<TextView>(R.id.locationt).text = bundle1.getStringExtra("livinginc") + ", " + bundle1.getStringExtra("livingin")
        findViewById<TextView>(R.id.country).text = bundle1.getStringExtra("country")
        findViewById<TextView>(R.id.rating).text = bundle1.getStringExtra("rating")
        findViewById<TextView>(R.id.job).text = bundle1.getStringExtra("job")
        findViewById<TextView>(R.id.lookingfor).text = bundle1.getStringExtra("lookingfor")
        findViewById<TextView>(R.id.statuss).text = bundle1.getStringExtra("actualrel")
        findViewById<TextView>(R.id.annonce).text = bundle1.getStringExtra("annonce")
        findViewById<TextView>(R.id.registered).text = bundle1.getStringExtra("registered")
        findViewById<TextView>(R.id.eyes).text = bundle1.getStringExtra("yeux")
        findViewById<TextView>(R.id.hair).text = bundle1.getStringExtra("cheuveux")
        findViewById<TextView>(R.id.physique).text = bundle1.getStringExtra("physique")
        findViewById<TextView>(R.id.demenage).text = bundle1.getStringExtra("demenage")
        findViewById<TextView>(R.id.fumeur).text = bundle1.getStringExtra("fumeur")
        findViewById<TextView>(R.id.aenfants).text = bundle1.getStringExtra("aenfants")
        findViewById<TextView>(R.id.veuenfants).text = bundle1.getStringExtra("veuenfants")
        findViewById<TextView>(R.id.religion).text = bundle1.getStringExtra("religion")
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        exception = getString(R.string.exception)
        serverpb = getString(R.string.serverpb)
        internetpb = getString(R.string.internetpb)
        emptyfolder = getString(R.string.emptyfolder)
        val photo = bundle1.getStringExtra("photo")
        // Uses a larger corner radius (220) than the list rows and caches on disk only, not in
        // memory.
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadingimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .displayer(RoundedBitmapDisplayer(220))
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        val imageLoader = ImageLoader.getInstance()
        // The loader has to be initialised before displayImage; here it is given the application
        // context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(applicationContext))
        val imguser = findViewById<ImageView>(R.id.imguser)
        // "2" or "3" picks a bundled avatar; otherwise the photo is loaded by iduser, not by the
        // photo value itself.
        if ("2" == photo) {
            imageLoader.displayImage("drawable://" + R.drawable.avatar_a, imguser, options)
        } else if ("3" == photo) {
            imageLoader.displayImage("drawable://" + R.drawable.avatar_b, imguser, options)
        } else
            imageLoader.displayImage(downloadUrl + iduser + ".jpg", imguser, options)
        userFunctions = UserFunctions()
        val socket = ISNSocket()
        // The page name is set before start, which receives the application context and the
        // session ids.
        socket.setPage("myprofile")
        socket.start(applicationContext, iduser, uid)
    }

    fun openalbum(v: View?) {
        // Only iduser, uid and getlangue are passed to Album.
        val bundle = Intent(applicationContext, Album::class.java)
        bundle.putExtra("iduser", iduser)
        bundle.putExtra("uid", uid)
        bundle.putExtra("getlangue", getlangue)
        startActivity(bundle)
    }

    fun searchclicked(v: View?) {
        // The arguments follow getlangue into getInfoForSearch; opensearch shows the progress bar
        // itself in onPreExecute.
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(v: View?) {
        val bundleView = Intent(applicationContext, Chat::class.java)
        bundleView.putExtra("mIsPremium", mIsPremium)
        bundleView.putExtra("getlangue", getlangue)
        bundleView.putExtra("username", username)
        bundleView.putExtra("iduser", iduser)
        bundleView.putExtra("uid", uid)
        bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Same extras and FLAG_ACTIVITY_CLEAR_TOP launch as Friendslist's chat button.
        startActivityForResult(bundleView, 0)
    }

    fun inboxclicked(v: View?) {
        val inbox = Intent(applicationContext, Inboxlist::class.java)
        inbox.putExtra("mIsPremium", mIsPremium)
        inbox.putExtra("getlangue", getlangue)
        inbox.putExtra("username", username)
        inbox.putExtra("iduser", iduser)
        inbox.putExtra("uid", uid)
        inbox.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(inbox, 0)
    }

    fun goback(v: View?) {
        finish()
    }

    /**
     * Unlike Friendslist's gohome, this does not call finish.
     */
    fun gohome(v: View?) {
        val bundle = Intent(applicationContext, DashboardActivity::class.java)
        bundle.putExtra("mIsPremium", mIsPremium)
        startActivity(bundle)
    }

    inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        /**
         * Calls getInfoForSearch up to aessayer times, one second apart, and returns at once on er
         * 0 or 100; otherwise it returns the last response, or null when no call was made, which
         * the !! in onPostExecute does not accept.
         */
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var results: ArrayList<HashMap<String, String>>? = null
            for (i in 0 until userFunctions!!.aessayer) {
                results = userFunctions!!.getInfoForSearch(
                        getlangue, params[0], params[1], params[2], params[3])
                if (Integer.parseInt(results!![0]["er"]!!) == 0) return results
                if (Integer.parseInt(results!![0]["er"]!!) == 100) return results
                SystemClock.sleep(1000)
            }
            return results
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val ers = Integer.parseInt(contactList!![0]["er"]!!)
            if (ers == 0) {
                val bundleView = Intent(applicationContext, Searchlist::class.java)
                bundleView.putExtra("filtered", "0")
                bundleView.putExtra("username", username)
                bundleView.putExtra("iduser", iduser)
                bundleView.putExtra("uid", uid)
                bundleView.putExtra("getlangue", getlangue)
                bundleView.putExtra("mIsPremium", mIsPremium)
                bundleView.putExtra("nbPage", contactList[0]["nbPage"])
                // The ArrayList resolves to the Serializable putExtra overload; Searchlist gets
                // the whole list, plus nbPage as a string.
                bundleView.putExtra("contactList", contactList)
                bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(bundleView, 0)
            } else {
                // Same er mapping as Friendslist's showError: 100 dataerror, 500 exception, 50
                // serverpb, 3 emptyfolder, and anything else internetpb.
                val alertDialog = AlertDialog.Builder(this@MyProfile)
                alertDialog.setIcon(R.drawable.next)
                if (ers == 100) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (ers == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (ers == 50) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else if (ers == 3) {
                    alertDialog.setTitle("EMPTY FOLDER")
                    alertDialog.setMessage(emptyfolder)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            // Runs for both outcomes, so the progress bar is hidden whether Searchlist opens or
            // the dialog shows.
            progressBar1!!.visibility = View.INVISIBLE
        }
    }
}
