/*
 * Shows a screen where the user can block or unblock another member and report that member's
 * profile. onCreate reads ids and a block state from the launching intent, applies the requested
 * locale, and loads localized strings into companion fields that the inner tasks read later. The
 * blocked field, 11 or 12, decides the label and button text and which action code blockclick
 * sends. Each button starts an AsyncTask that calls UserFunctions off the main thread and maps the
 * numeric reply to a dialog. A successful block or unblock flips the state so the next tap does
 * the opposite.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import library.ISNSocket
import library.UserFunctions

class Blocking : Activity() {
    var userFunctions: UserFunctions? = null
    var username: String? = null
    var progressBar1: ProgressBar? = null
    /**
     * Holds 11 when the other member is already blocked (label shows alreadyblocked, button shows
     * deblock) and 12 when not blocked; the result handler in blocker rewrites it after a
     * successful call.
     */
    private var blocked = 0
    private var lblRateMe: TextView? = null
    private var btnSubmit: Button? = null
    private var reportb: Button? = null
    private var reportugc: TextView? = null
    private var reportt: TextView? = null
    private var usernblo: TextView? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        username = intent.getStringExtra("username")
        iduser = intent.getStringExtra("iduser")
        uid = intent.getStringExtra("uid")
        ilotr = intent.getStringExtra("ilotr")
        ulotr = intent.getStringExtra("ulotr")
        getlangue = intent.getStringExtra("getlangue")
        // The "blocked" extra must be present and hold an integer string; otherwise !! or toInt()
        // throws and the activity fails to start.
        blocked = intent.getStringExtra("blocked")!!.toInt()
        val currentDevice = resources.configuration.locale.toString()
        // Compares the full locale string, so a device locale of "fr_FR" differs from a stored
        // "fr" and the override is applied. It runs before setContentView so the layout and the
        // getString calls below use the chosen language.
        if (currentDevice != getlangue) {
            val config = Configuration()
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            config.locale = locale
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }
        setContentView(R.layout.blocking)
        title = "Stop messages"
        lblRateMe = findViewById<TextView>(R.id.lblRateMe)
        reportt = findViewById<TextView>(R.id.reportt)
        usernblo = findViewById<TextView>(R.id.usernblo)
        btnSubmit = findViewById<Button>(R.id.btnSubmit)
        reportb = findViewById<Button>(R.id.reportb)
        reportugc = findViewById<TextView>(R.id.reportugc)
        usernblo!!.text = ulotr
        // These strings go into companion fields so the inner tasks and dialog lambdas can read
        // them; each onCreate overwrites the values left by any earlier instance.
        cancel = getString(R.string.cancel)
        yes = getString(R.string.yes)
        pleasewaitc = getString(R.string.pleasewait_content)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        btnSubmit!!.text = getString(R.string.submit)
        reportb!!.text = getString(R.string.reportb, ulotr)
        reportt!!.text = getString(R.string.reportt)
        ratinginfo = getString(R.string.ratinginfo)
        reaultat = getString(R.string.reaultat)
        alreadyblocked = getString(R.string.alreadyblocked, ulotr)
        notblocked = getString(R.string.notblocked, ulotr)
        membernbl = getString(R.string.membernbl)
        membernbll = getString(R.string.membernbll)
        block = getString(R.string.block)
        deblock = getString(R.string.deblock)
        reported = getString(R.string.reported)
        alreadyrep = getString(R.string.alreadyrep)
        reportugc!!.text = getString(R.string.reportugc)
        // Only 11 and 12 change the default label and button text; any other value keeps the
        // layout's label and the plain submit text.
        if (blocked == 11) {
            lblRateMe!!.text = alreadyblocked
            btnSubmit!!.text = deblock
        }
        if (blocked == 12) {
            lblRateMe!!.text = notblocked
            btnSubmit!!.text = block
        }
        progressBar1 = findViewById<ProgressBar>(R.id.progressBar1)
        // Hidden until a block or report task starts; both tasks hide it again at the end of
        // onPostExecute.
        progressBar1!!.visibility = View.INVISIBLE
        val socket = ISNSocket()
        socket.setPage("blocking")
        // Passes this screen's page name and the two ids read from the intent to the socket.
        socket.start(applicationContext, iduser, uid)
    }

    fun goback(v: View?) {
        onBackPressed()
    }

    // /////////// ==================== SHOW A DIALOG
    fun reportm(v: View?) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(this@Blocking)
        dialog.setIcon(R.drawable.next)
        dialog.setTitle("Report")
        dialog.setMessage(ratinginfo)
        // Closes the confirmation first, then starts a new reportprof task; an AsyncTask instance
        // can run only once, so each confirmation builds a fresh one.
        dialog.setPositiveButton(yes) { dialog1: DialogInterface, _: Int ->
            dialog1.cancel()
            // Execute this if 'yes' is clicked
            reportprof().execute()
        }
        dialog.setNegativeButton(cancel) { _: DialogInterface?, _: Int -> }
        dialog.show()
    }

    ///////////////////////////////// ============ Block Access
    fun blockclick(v: View?) {
        // The action code is chosen from the current state: when blocked is 11 the code "2"
        // (unblock) is sent, and when it is 12 the code "1" (block) is sent.
        progressBar1!!.visibility = View.VISIBLE
        if (blocked == 11) {
            blocker().execute("2")
        }
        if (blocked == 12) {
            blocker().execute("1")
        }
    }

    ///////////////////////////// ============== BlockUser
    private inner class blocker : AsyncTask<String?, Void?, Int>() {
        /**
         * Non-cancelable, so the user cannot dismiss it while the request runs; onPostExecute
         * checks whether it is still showing before presenting any result.
         */
        private val dialog: ProgressDialog = ProgressDialog(this@Blocking)
        override fun onPreExecute() {
            dialog.setMessage(pleasewaitc)
            dialog.setCancelable(false)
            dialog.show()
        }

        // after doInBackground is finished, executes a function
        override fun onPostExecute(param: Int) {
            if (dialog.isShowing) {
                dialog.dismiss()
                // Result 0 shows the reaultat message. Every other code goes to the second branch,
                // which chooses a title and message and may switch the block state.
                when (param) {
                    0 -> {
                        val dialog: AlertDialog.Builder = AlertDialog.Builder(this@Blocking)
                        dialog.setIcon(R.drawable.next)
                        dialog.setTitle("Result")
                        dialog.setMessage(reaultat)
                        dialog.setPositiveButton(ok) { _: DialogInterface?, _: Int -> }
                        dialog.show()
                    }
                    else -> {
                        val dialog: AlertDialog.Builder = AlertDialog.Builder(this@Blocking)
                        dialog.setIcon(R.drawable.next)
                        // Looks the views up again by id before their text is changed for the new
                        // state.
                        lblRateMe = findViewById<TextView>(R.id.lblRateMe)
                        btnSubmit = findViewById<Button>(R.id.btnSubmit)
                        when (param) {
                            600 -> {
                                dialog.setTitle("Error")
                                dialog.setMessage(internetpb)
                            }
                            500 -> {
                                dialog.setTitle("INTERNET")
                                dialog.setMessage(exception)
                            }
                            // Server reports the member is now blocked, so the state becomes 11.
                            // Example: starting from 12, blockclick sent "1", the reply 1 sets
                            // blocked to 11, and the next tap sends "2".
                            1 -> {
                                dialog.setTitle("Blocking")
                                dialog.setMessage(membernbll)
                                blocked = 11
                                lblRateMe!!.text = alreadyblocked
                                btnSubmit!!.text = deblock
                            }
                            // Server reports the member is now unblocked, so the state returns to
                            // 12 and the button offers block again.
                            2 -> {
                                dialog.setTitle("Blocking")
                                dialog.setMessage(membernbl)
                                blocked = 12
                                lblRateMe!!.text = notblocked
                                btnSubmit!!.text = block
                            }
                            3, 4 -> {
                                dialog.setTitle("Error")
                                dialog.setMessage(dataerror)
                            }
                            else -> {
                                dialog.setTitle("INTERNET")
                                dialog.setMessage(internetpb)
                            }
                        }
                        dialog.setPositiveButton(ok) { _: DialogInterface?, _: Int -> }
                        dialog.show()
                    }
                }
            }
            // Runs whether or not a dialog was shown, so the progress bar always clears after the
            // task.
            progressBar1!!.visibility = View.INVISIBLE
        }

        override fun doInBackground(vararg params: String?): Int {
            // Makes a new UserFunctions on every run and keeps it in the activity field. params[0]
            // is the action code from blockclick, and the reply is converted with toInt(), so a
            // non-numeric reply throws on the background thread.
            userFunctions = UserFunctions()
            return userFunctions!!.blocknow(uid, iduser, ilotr, params[0]).toInt()
        }

    }

    //////////////////////////////////// ===========REportProfile========
    private inner class reportprof : AsyncTask<String?, Void?, Int>() {
        private val dialog: ProgressDialog = ProgressDialog(this@Blocking)
        override fun onPreExecute() {
            // Unlike blocker, this task shows the progress bar itself, because reportm does not
            // show it before starting the task.
            progressBar1!!.visibility = View.VISIBLE
            dialog.setMessage(pleasewaitc)
            dialog.setCancelable(false)
            dialog.show()
        }

        // after doInBackground is finished, executes a function
        override fun onPostExecute(param: Int) {
            if (dialog.isShowing) {
                dialog.dismiss()
                val dialog1: AlertDialog.Builder
                // Only 1 counts as a successful report. Here 0 falls to the else branch and shows
                // the internet message, whereas blocker shows reaultat for 0.
                if (param == 1) {
                    dialog1 = AlertDialog.Builder(this@Blocking)
                    dialog1.setIcon(R.drawable.next)
                    dialog1.setTitle("Result")
                    dialog1.setMessage(reported)
                    dialog1.setPositiveButton(ok) { _: DialogInterface?, _: Int -> }
                    dialog1.show()
                } else {
                    val dialog: AlertDialog.Builder = AlertDialog.Builder(this@Blocking)
                    dialog.setIcon(R.drawable.next)
                    lblRateMe = findViewById<TextView>(R.id.lblRateMe)
                    btnSubmit = findViewById<Button>(R.id.btnSubmit)
                    when (param) {
                        // 666 means this profile was already reported and is shown as information
                        // rather than an error.
                        666 -> {
                            dialog.setTitle("Information")
                            dialog.setMessage(alreadyrep)
                        }
                        600 -> {
                            dialog.setTitle("Error")
                            dialog.setMessage(internetpb)
                        }
                        500 -> {
                            dialog.setTitle("INTERNET")
                            dialog.setMessage(exception)
                        }
                        // 13 is a data-error code for reports in addition to the 3 and 4 that
                        // blocker also treats as data errors.
                        3, 4, 13 -> {
                            dialog.setTitle("Error")
                            dialog.setMessage(dataerror)
                        }
                        else -> {
                            dialog.setTitle("INTERNET")
                            dialog.setMessage(internetpb)
                        }
                    }
                    dialog.setPositiveButton(ok) { _: DialogInterface?, _: Int -> }
                    dialog.show()
                }
            }
            progressBar1!!.visibility = View.INVISIBLE
        }

        override fun doInBackground(vararg params: String?): Int {
            userFunctions = UserFunctions()
            // Takes no action code; the report is identified only by the two user ids and ilotr
            // from the intent.
            return userFunctions!!.reportnow(uid, iduser, ilotr)
        }
    }

    /**
     * These fields are static, shared by every Blocking instance and kept for the life of the
     * process; onCreate fills them and the inner tasks and dialogs read them.
     */
    companion object {
        private var getlangue: String? = null
        private var iduser: String? = null
        private var uid: String? = null
        private var ilotr: String? = null
        private var ulotr: String? = null
        private var cancel: String? = null
        private var yes: String? = null
        private var pleasewaitc: String? = null
        private var exception: String? = null
        private var internetpb: String? = null
        private var ok: String? = null
        private var dataerror: String? = null
        private var ratinginfo: String? = null
        private var reaultat: String? = null
        private var alreadyblocked: String? = null
        private var notblocked: String? = null
        private var membernbl: String? = null
        private var membernbll: String? = null
        private var block: String? = null
        private var deblock: String? = null
        private var reported: String? = null
        private var alreadyrep: String? = null
    }
}
