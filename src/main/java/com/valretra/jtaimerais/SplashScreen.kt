/*
 * Shows an animated logo while a background task reads the stored user and applies the saved or
 * default language. If the user has a value at index 4, the task also polls isGold until the reply
 * is not 900, 1000 or 600 or the retries run out. onPostExecute then opens LoginActivity or
 * DashboardActivity. The task writes the fields user, dbHandler, userFunction and isgold, and the
 * UI-thread code reads them afterwards.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import java.util.Locale
import library.DatabaseHandler
import library.UserFunctions

class SplashScreen : Activity() {
    /**
     * Last status code from isGold, handed on as the mIsPremium extra; it stays 0 when no check
     * ran.
     */
    var isgold: Int = 0
    /**
     * Row from dbHandler.userDetails: indexes 1 and 2 go to isGold, 3 holds the language and 4
     * decides login.
     */
    lateinit var user: Array<String>
    var BigLogo: Animation? = null
    var imgLogo: ImageView? = null
    var userFunction: UserFunctions? = null
    var dbHandler: DatabaseHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashsreen)
        imgLogo = findViewById(R.id.imgLogo)
        BigLogo = AnimationUtils.loadAnimation(applicationContext, R.anim.biglogo)
        imgLogo!!.animation = BigLogo
        openpage().execute()
    }

    inner class openpage : AsyncTask<Void, Void, Int>() {

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg arg0: Void): Int {
            dbHandler = DatabaseHandler(applicationContext)
            user = dbHandler!!.userDetails

            val currentLanguage = resources.configuration.locale.toString()

            // No stored language: save mainlang through addUserBegin, and switch the resources to
            // it if the device locale differs.
            if (user[3] == null) {
                dbHandler!!.addUserBegin(getString(R.string.mainlang))
                if (currentLanguage != getString(R.string.mainlang)) {
                    val locale = Locale(getString(R.string.mainlang))
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.locale = locale
                    baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                }
            } else {
                if (currentLanguage != user[3]) {
                    val locale = Locale(user[3])
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.locale = locale
                    baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                }
            }

            // A missing or empty index 4 returns 0, which sends the user to LoginActivity.
            if (user[4] == null || user[4].isEmpty()) {
                return 0
            }

            userFunction = UserFunctions()

            // Retry the status check while the server answers 900, 1000 or 600
            synchronized(this) {
                var i = 0
                // Setting i to aessayer ends the loop after i++. With aessayer 3 and replies 900,
                // 1000 and 600, it sleeps three times and isgold keeps 600.
                while (i < userFunction!!.aessayer) {
                    isgold = userFunction!!.isGold(user[1], user[2])
                    if (isgold == 900 || isgold == 1000 || isgold == 600) {
                        SystemClock.sleep(1000)
                    } else {
                        i = userFunction!!.aessayer
                    }
                    i++
                }
            }

            return 1
        }

        override fun onPostExecute(result: Int) {

            imgLogo!!.clearAnimation()
            if (result == 0) {
                startActivity(Intent(applicationContext, LoginActivity::class.java))
            } else {
                // Starts the dashboard from a new thread; if that throws, LoginActivity opens
                // instead with itemsel 100.
                val codethread = object : Thread() {
                    override fun run() {
                        try {
                            val i = Intent(applicationContext, DashboardActivity::class.java)
                            i.putExtra("mIsPremium", isgold.toString() + "")
                            startActivity(i)
                        } catch (e: Exception) {
                            val i = Intent(applicationContext, LoginActivity::class.java)
                            i.putExtra("itemsel", "" + 100)
                            i.putExtra("mIsPremium", "" + isgold)
                            startActivity(i)
                        }

                    }
                }
                codethread.start()
            }
        }
    }
}
