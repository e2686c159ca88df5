/*
 * Shows an album web page in a WebView, using the user id, uid and language passed in the
 * launching Intent. onCreate first switches the app locale when it differs from the requested one.
 * It then enables JavaScript and installs three hooks: a client that keeps one host inside the
 * view and hands other links to outside activities, a chrome client that shows page alerts as
 * native dialogs, and a bridge named "Android" that lets the page close the activity. If connesso
 * reports true, it loads the page with parameters built from the user id and the current time;
 * otherwise it shows a dialog. Back steps through web history before leaving.
 */
package com.valretra.jtaimerais

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import java.util.Locale

import library.UserFunctions

class Album : FragmentActivity() {
    private var mWebView: WebView? = null
    var userFunctions: UserFunctions? = null

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept in companion statics, so the values outlive this instance until the next onCreate
        // replaces them.
        iduser = intent.getStringExtra("iduser")
        uid = intent.getStringExtra("uid")
        getlangue = intent.getStringExtra("getlangue")

        // The Intent must carry getlangue: if it is missing, the comparison fails and the !! below
        // throws.
        if (!this.getResources().getConfiguration().locale.toString().equals(getlangue)) {
            val config = Configuration()
            val locale = Locale(getlangue!!)
            Locale.setDefault(locale)
            config.locale = locale
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }
        // Replaces the current thread's StrictMode policy with one that permits every operation.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        setContentView(R.layout.album)
        title = "My Album"
        mWebView = findViewById<WebView>(R.id.content_frame)
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.settings.loadWithOverviewMode = true
        mWebView!!.settings.useWideViewPort = true
        mWebView!!.webViewClient = MyWebViewClient()
        mWebView!!.webChromeClient = MyWebChromeClient()
        mWebView!!.addJavascriptInterface(JavaScriptInterface(this), "Android")
        // Example: at 1000 ms, timestampa is 500. With iduser "7", code becomes 3500 and then
        // 7000, giving idapp "CK7000FC" and uidapp "uid*500". iduser must parse as an Int.
        val timestampa = System.currentTimeMillis() / 2
        var code = timestampa * Integer.parseInt(iduser!!).toLong()
        userFunctions = UserFunctions()
        code *= 2
        if (userFunctions!!.connesso(applicationContext)) {
        mWebView!!.loadUrl("https://www.appsite.example/jqueryupload/showmob.php?getlangue="
                + getlangue
                + "&idapp="
                + "CK"
                + code
                + "FC"
                + "&uidapp="
                + uid
                + "*"
                + timestampa)
        } else {
            val dial = AlertDialog.Builder(this@Album)
            dial.setIcon(R.drawable.next)
            dial.setTitle("INTERNET")
            dial.setMessage("Internet connection problems")
            // The empty listener leaves the button's only effect as dismissing the dialog.
            dial.setPositiveButton("Ok") { dialog, which -> }
            dial.show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView!!.canGoBack()) {
            mWebView!!.goBack()
            return true
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if (uri.host == "partnersite.example") {
                // This is my web site, so do not override; let my WebView load the page
                return false
            } else {
                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                try {
                    // If no app can open the link, the exception is swallowed and the link is
                    // dropped; true is still returned, so the WebView never loads it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            AlertDialog.Builder(view.context)
                    .setMessage(message)
                    .setCancelable(true)
                    .show()
            // Confirms at once, so the page's script resumes without waiting for the dialog to
            // close.
            result.confirm()
            return true
        }
    }

    inner class JavaScriptInterface(var mContext: Context) {

        @JavascriptInterface
        fun closeMyActivity() {
            finish()
        }
    }

    companion object {
        private var iduser: String? = null
        private var getlangue: String? = null
        private var uid: String? = null
    }
}
