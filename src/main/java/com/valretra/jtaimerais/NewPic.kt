/*
 * Shows a picture awaiting approval and lets the viewer rotate it left or right, approve it or
 * refuse it. onCreate reads the signed-in user's uid and iduser from the local database, and the
 * picture owner's id (ilotr) and thumbnail URL from the intent, then loads the thumbnail through
 * the shared image loader. Each button starts a TreatPic task, which posts the type and rotation
 * codes to the server off the UI thread. Back on the UI thread, the task shows a dialog chosen by
 * the returned code. After a successful rotation the picture is reloaded and the screen stays
 * open; after a successful approval or refusal the screen closes.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

import library.DatabaseHandler
import library.UserFunctions

/**
 * The administrator's screen for a picture waiting approval (opened by Profile.checkad for member 1).
 * TreatPic types: "2" rotate (rotation "5" left, "6" right, as Profile), "1" approve, "3" refuse (rotation "0").
 */
class NewPic : Activity() {

    var uid: String? = null
    var iduser: String? = null
    var ilotr: String? = null
    var thumb: String? = null
    var imgbig: ImageView? = null
    var progressBar1: ProgressBar? = null
    var userFunctions: UserFunctions? = null
    var options: DisplayImageOptions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Index 1 of the stored user row is uid and index 2 is iduser; with no stored row both are
        // null, and post() then leaves them out of the request form.
        val user = DatabaseHandler(applicationContext).userDetails
        uid = user[1]
        iduser = user[2]
        ilotr = intent.getStringExtra("ilotr")
        thumb = intent.getStringExtra("thumb")
        setContentView(R.layout.newpic)
        findViewById<TextView>(R.id.usernamet).text = intent.getStringExtra("ulotr")
        progressBar1 = findViewById<ProgressBar>(R.id.progressBar1)
        // Stays hidden until a TreatPic task runs: onPreExecute shows it and onPostExecute hides
        // it again.
        progressBar1!!.visibility = View.INVISIBLE
        imgbig = findViewById<ImageView>(R.id.imgbig)
        options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        // The loader singleton has to be initialized before displayImage is called.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext))
        // A null thumb extra makes the loader show ic_empty instead of fetching anything.
        ImageLoader.getInstance().displayImage(thumb, imgbig, options)
        userFunctions = UserFunctions()
    }

    fun rotateleft(v: View?) {
        TreatPic().execute("2", "5")
    }

    fun rotateright(v: View?) {
        TreatPic().execute("2", "6")
    }

    fun approve(v: View?) {
        TreatPic().execute("1", "0")
    }

    fun refuse(v: View?) {
        TreatPic().execute("3", "0")
    }

    inner class TreatPic : AsyncTask<String, Void, Int>() {
        /**
         * Kept because onPostExecute receives only the result code, and it needs the type to
         * choose between reloading and closing.
         */
        var type = ""

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): Int {
            type = params[0]
            // ilotr is sent as other, so the request acts on that member's picture; the result is
            // the reply's er, or 600 when no reply is read.
            return userFunctions!!.TreatPic(iduser, uid, ilotr, params[0], params[1])
        }

        override fun onPostExecute(mStrings: Int) {
            val alertDialog = AlertDialog.Builder(this@NewPic)
            alertDialog.setIcon(R.drawable.next)
            if (mStrings == 1) {
                // a rotated picture is fetched again, past the caches
                if (type == "2") ImageLoader.getInstance().displayImage(thumb + "?t=" + System.currentTimeMillis(), imgbig, options)
                alertDialog.setTitle("Success")
                alertDialog.setMessage(getString(R.string.done))
                alertDialog.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.cancel()
                    // Approving or refusing ends the screen once the dialog is dismissed; after a
                    // rotation it stays open for another turn.
                    if (type != "2") finish()
                }
            } else {
                // Any code other than 1, 800, 600 and 500 gets the connection message; a request
                // that gets no answer yields 600 from UserFunctions.code and shows the exception
                // text.
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(getString(R.string.dataerror))
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(getString(R.string.exception))
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(getString(R.string.serverpb))
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(getString(R.string.internetpb))
                }
                alertDialog.setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.cancel() }
            }
            alertDialog.show()
            progressBar1!!.visibility = View.INVISIBLE
        }
    }
}
