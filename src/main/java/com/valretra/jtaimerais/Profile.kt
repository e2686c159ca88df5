/*
 * Shows another user's profile from the extras of the Intent that started it, then lets the viewer
 * act on that profile: friend requests, likes, the gallery, private chat, blocking and, when
 * iduser is "1", rotating or checking the picture. onCreate switches the locale, fills the views,
 * loads the picture through the shared ImageLoader and starts checkfriends, doilike and
 * GetAddtional, which fetch friend state, like state and extra flags. Each button starts an inner
 * AsyncTask that calls UserFunctions in doInBackground. Its onPostExecute then does one of three
 * things: updates an icon and a state field, opens another activity with extras, or shows an alert
 * chosen from the numeric result code. The fields friends and ilike carry server state between
 * tasks, so addfriend and makelike build their requests from whatever the last task stored there.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import library.ISNSocket
import library.UserFunctions

import org.json.JSONException

/**
 * Nearly all state lives in public mutable fields filled in onCreate. The inner AsyncTask classes
 * read them directly, even inside doInBackground off the UI thread, so a field a task needs must
 * be set before that task is started.
 */
class Profile : Activity() {

    /**
     * These message strings stay null until onCreate loads them from resources after the locale
     * switch. The task alerts use them as messages, so each alert appears in the language given by
     * getlangue.
     */
    var yes: String? = null
    var no: String? = null
    var pleasewaitc: String? = null
    var serverpb: String? = null
    var internetpb: String? = null
    var dataerror: String? = null
    var exception: String? = null
    var ok: String? = null
    var sentfriednreq: String? = null
    var youwantadd: String? = null
    var youwantremove: String? = null
    var youwantcancel: String? = null
    var cancel: String? = null
    var maxfriendsreached: String? = null
    var othererror: String? = null
    var notwant: String? = null
    /**
     * These view references are looked up once in onCreate and dereferenced with !! by the tasks,
     * so a task must not run before setContentView.
     */
    var internet: ImageView? = null
    var imguser: ImageView? = null
    var makefriends: ImageView? = null
    var rate: ImageView? = null
    var ProfBackground: ImageView? = null
    /**
     * Holds the last friendship code. checkfriends and addfriend store 0, 1 or 3 here, the
     * invitation dialog stores 8 (reject) or 9 (accept), and openfriends and addfriend read it to
     * choose the dialog text and the request option.
     */
    var friends: Int = 0
    /**
     * Like state of the viewer for this profile, 0 or 1. doilike and makelike set it, and makelike
     * sends the opposite value on the next tap.
     */
    var ilike: Int = 0
    /**
     * Set to 1 by GetAddtional on the worker thread and read in its onPostExecute to show the gold
     * icon or the red picture background. Both are reset to 0 at the start of every run.
     */
    var isgold: Int = 0
    var isfake: Int = 0
    var emptyfolder: String? = null
    var goldicon:ImageView? = null
    var progressBar1:ProgressBar? = null
    var layoutload: RelativeLayout? = null
    var userFunctions: UserFunctions? = null
    /**
     * Base location of profile pictures. The picture of a profile is this base plus ilotr plus
     * ".jpg", so ilotr "42" gives the file 42.jpg under it.
     */
    private val downloadUrl = "https://www.appsite.example/users/profiles/"

/** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All profile data arrives as string extras. lastseen, astro and indice are parsed with !!
        // and Integer.parseInt, so if one of them is missing the activity throws a
        // NullPointerException, and if one is not numeric it throws a NumberFormatException.
        val bundle1 = intent
        getlangue = bundle1.getStringExtra("getlangue")
        username = bundle1.getStringExtra("username")
        iduser = bundle1.getStringExtra("iduser")
        uid = bundle1.getStringExtra("uid")
        ilotr = bundle1.getStringExtra("ilotr")
        ulotr = bundle1.getStringExtra("ulotr")
        photo = bundle1.getStringExtra("photo")
        // When the extra is absent the premium flag defaults to "1". The value is only passed on
        // to the dashboard, chat, search, inbox and own-profile screens.
        mIsPremium = if (bundle1.hasExtra("mIsPremium")) {
            bundle1.getStringExtra("mIsPremium")
        } else {
            "1"
        }
        val job = bundle1.getStringExtra("job")
        val lookingfor = bundle1.getStringExtra("lookingfor")
        val actualrel = bundle1.getStringExtra("actualrel")
        val sonline = bundle1.getStringExtra("lastseen")
        // Only a value above 0 swaps the isonline view to the offline drawable. A value of 0 or
        // below keeps whatever image the layout declares.
        val lastseen = Integer.parseInt(sonline!!)
        val cjob: TextView
        val clookingfor: TextView
        val cstatuss: TextView
        var cusername: TextView
        var ccountry: TextView
        val cisonline: ImageView
        // The current locale string includes the country, so "fr_FR" differs from a getlangue of
        // "fr" and the locale is reset to plain "fr". The switch must come before setContentView
        // and the getString calls below, or they would resolve in the old language.
        val region = resources.configuration.locale.toString()
        if (region != getlangue) {
            // getlangue is required here. A missing extra throws as soon as the current locale
            // string is not null, which is always true.
            val locale = Locale(getlangue!!)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(config,
                    baseContext.resources.displayMetrics)
        }
        // The layout must be inflated before any findViewById below, and every view lookup depends
        // on the ids declared in R.layout.profile.
        setContentView(R.layout.profile)
        clookingfor = findViewById<TextView>(R.id.lookingfor)
        ccountry = findViewById<TextView>(R.id.country)
        cstatuss = findViewById<TextView>(R.id.statuss)
        cjob = findViewById<TextView>(R.id.job)

        val creligion: TextView = findViewById(R.id.religion)
        val ceyes: TextView = findViewById(R.id.eyes)
        val chair: TextView = findViewById(R.id.hair)
        val cphysique: TextView = findViewById(R.id.physique)
        val cdemenage: TextView = findViewById(R.id.demenage)
        val cfumeur: TextView = findViewById(R.id.fumeur)
        val caenfants: TextView = findViewById(R.id.aenfants)
        val cveuenfants: TextView = findViewById(R.id.veuenfants)
        val cannonces: TextView = findViewById(R.id.annonce)
        val cannonces2: TextView = findViewById(R.id.annonce2)
        val cregistered: TextView = findViewById(R.id.registered)
        val rlookingfor: TextView = findViewById(R.id.lookingforTitle)
        val rcountry: TextView = findViewById(R.id.livinginTitle)
        val rsubscribed: TextView = findViewById(R.id.subscribed)
        val rstatuss: TextView = findViewById(R.id.statusTitle)
        val rjob: TextView = findViewById(R.id.jobTitle)
        val rreligion: TextView = findViewById(R.id.religionTitle)
        val reyes: TextView = findViewById(R.id.eyesTitle)
        val rhair: TextView = findViewById(R.id.hairTitle)
        val rphysique: TextView = findViewById(R.id.physiqueTitle)
        val rdemenage: TextView = findViewById(R.id.demenageTitle)
        val rfumeur: TextView = findViewById(R.id.fumeurTitle)
        val raenfants: TextView = findViewById(R.id.aenfantsTitle)
        val rveuenfants: TextView = findViewById(R.id.veuenfantsTitle)
        val rannonces: TextView = findViewById(R.id.annonceTitle)
        val rannonces2: TextView = findViewById(R.id.annonceTitle2)
        internet =  findViewById<ImageView>(R.id.internet)
        goldicon = findViewById<ImageView>(R.id.goldicon)
        // The gold icon, spinner and loading overlay start hidden. GetAddtional and the tasks turn
        // them on when needed.
        goldicon!!.visibility = View.GONE
        progressBar1 = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar1!!.visibility = View.INVISIBLE
        layoutload = findViewById<RelativeLayout>(R.id.layoutload)
        layoutload!!.visibility = View.INVISIBLE
        imguser = findViewById<ImageView>(R.id.imguser)
        ProfBackground = findViewById<ImageView>(R.id.ProfBackground)
        makefriends = findViewById<ImageView>(R.id.makefriends)
        rate = findViewById<ImageView>(R.id.rate)
        // Rotation is offered only when iduser is "1". rotateleft and rotateright check the same
        // condition again, so a call from anywhere else also does nothing for other users.
        if (iduser != "1") {
            val rotleft:ImageButton = findViewById(R.id.rotateleft)
            val rotright:ImageButton = findViewById(R.id.rotateright)
            rotleft.visibility = View.GONE
            rotright.visibility = View.GONE
        }
        if (lastseen > 0) {
            cisonline = findViewById<ImageView>(R.id.isonline)
            cisonline.setImageResource(R.drawable.offline);
        }
        // These strings are read after the locale update, so they follow getlangue and not the
        // device language.
        notwant = getString(R.string.notwant)
        othererror = getString(R.string.othererror)
        sentfriednreq = getString(R.string.sentfriednreq)
        youwantadd = getString(R.string.youwantadd)
        youwantremove = getString(R.string.youwantremove)
        youwantcancel = getString(R.string.youwantcancel)
        cancel = getString(R.string.cancel)
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        pleasewaitc = getString(R.string.pleasewait_content)
        serverpb = getString(R.string.serverpb)
        exception= getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        maxfriendsreached = getString(R.string.maxfriendsreached)
        emptyfolder = getString(R.string.emptyfolder)
        // The title labels are set again from resources after the locale switch so that they match
        // the chosen language.
        rlookingfor.setText(this@Profile.getString(R.string.lookingforTitle))
        rcountry.setText(this@Profile.getString(R.string.livinginTitle))
        rsubscribed.setText(this@Profile.getString(R.string.subscribed))
        rstatuss.setText(this@Profile.getString(R.string.statusTitle))
        rjob.setText(this@Profile.getString(R.string.jobTitle))
        rreligion.setText(this@Profile.getString(R.string.religionTitle))
        reyes.setText(this@Profile.getString(R.string.eyesTitle))
        rhair.setText(this@Profile.getString(R.string.hairTitle))
        rphysique.setText(this@Profile.getString(R.string.physiqueTitle))
        rdemenage.setText(this@Profile.getString(R.string.demenageTitle))
        rfumeur.setText(this@Profile.getString(R.string.fumeurTitle))
        raenfants.setText(this@Profile.getString(R.string.aenfantsTitle))
        rveuenfants.setText(this@Profile.getString(R.string.veuenfantsTitle))
        rannonces.setText(this@Profile.getString(R.string.annonceTitle))
        rannonces2.setText(this@Profile.getString(R.string.annonceTitle2))
        // Must be created before the three tasks started at the end of onCreate, because their
        // doInBackground dereferences it.
        userFunctions = UserFunctions()
        val annonces =  bundle1.getStringExtra("annonce")
        val annonces2 =  bundle1.getStringExtra("annonce2")
        val registered =  bundle1.getStringExtra("registered")
        val eyes =  bundle1.getStringExtra("yeux")
        val hair =  bundle1.getStringExtra("cheuveux")
        val physique =  bundle1.getStringExtra("physique")
        val demenage =  bundle1.getStringExtra("demenage")
        val fumeur =  bundle1.getStringExtra("fumeur")
        val aenfants =  bundle1.getStringExtra("aenfants")
        val veutenfants =  bundle1.getStringExtra("veuenfants")
        val reli =  bundle1.getStringExtra("religion")
        val country =  bundle1.getStringExtra("country")
        val age =  bundle1.getStringExtra("age1")
        photo = bundle1.getStringExtra("photo")
        // rating is not shown on this screen; it is only forwarded to the gallery activity.
        rating = bundle1.getStringExtra("rating")
        cjob.text = job
        clookingfor.text =lookingfor
        cstatuss.text =actualrel
        cannonces.text =annonces
        cannonces2.text =annonces2
        cregistered.text =registered
        ceyes.text = eyes
        chair.text = hair
        cphysique.text = physique
        cdemenage.text = demenage
        cfumeur.text = fumeur
        caenfants.text = aenfants
        cveuenfants.text = veutenfants
        creligion.text = reli
        // Country text goes into both the country view and, after ccountry is reassigned, the
        // locationt view in the header.
        ccountry.setText(country)
        ccountry = findViewById<TextView>(R.id.locationt)
        cusername = findViewById<TextView>(R.id.usernamet)
        ccountry.setText(country)
        // The header joins ulotr and age with a comma, so "name" and "30" show as "name, 30".
        cusername.setText(ulotr + ", " + age);
        val astro = findViewById<ImageView>(R.id.astro)
        val indice = findViewById<ImageView>(R.id.indice)
        val indicec = findViewById<TextView>(R.id.indicet)
        // Both codes select icons below, and a missing extra throws through the !!.
        val astroint = Integer.parseInt(bundle1.getStringExtra("astro")!!)
        val indiceint = Integer.parseInt(bundle1.getStringExtra("indice")!!)
        // The text takes the indicet extra plus "/1", so "0.75" shows as "0.75/1". A missing extra
        // is null, and the Kotlin plus on a nullable String turns it into "null/1".
        var mindiceq =  bundle1.getStringExtra("indicet")
        mindiceq += "/1"
        indicec.text = mindiceq
        // Codes 1 to 5 pick the full, three-quarter, half, quarter and empty icons in that order.
        // Any other value hides the view with INVISIBLE, so it keeps its space in the layout.
        when (indiceint) {
            1 -> indice.setImageResource(R.drawable.indice_full)
            2 -> indice.setImageResource(R.drawable.indice_threquart)
            3 -> indice.setImageResource(R.drawable.indice_half)
            4 -> indice.setImageResource(R.drawable.indice_quarter)
            5 -> indice.setImageResource(R.drawable.indice_empty)
            else -> indice.visibility = View.INVISIBLE
        }
        // Codes 1 to 12 each map to one astrological sign drawable. Any other value, including 0,
        // hides the view but keeps its space.
        when (astroint) {
            1 -> astro.setImageResource(R.drawable.astro_balance)
            2 -> astro.setImageResource(R.drawable.astro_belier)
            3 -> astro.setImageResource(R.drawable.astro_cancer)
            4 -> astro.setImageResource(R.drawable.astro_capricorne)
            5 -> astro.setImageResource(R.drawable.astro_gemeaux)
            6 -> astro.setImageResource(R.drawable.astro_lion)
            7 -> astro.setImageResource(R.drawable.astro_poissons)
            8 -> astro.setImageResource(R.drawable.astro_sagittaire)
            9 -> astro.setImageResource(R.drawable.astro_scorpion)
            10 -> astro.setImageResource(R.drawable.astro_taureau)
            11 -> astro.setImageResource(R.drawable.astro_verseau)
            12 -> astro.setImageResource(R.drawable.astro_vierge)
            else -> astro.visibility = View.INVISIBLE
        }
        // The picture waits 300 ms and then is drawn with rounded corners of radius 220, cached on
        // disk but not in memory. RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap
        // memory.
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadingimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(300)
                .displayer(RoundedBitmapDisplayer(220))
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        // The loader is kept in the companion object, so all Profile instances share one
        // reference. It is fetched and initialised again on every onCreate.
        imageLoader = ImageLoader.getInstance()
        imageLoader!!.init(ImageLoaderConfiguration.createDefault(applicationContext))
        if ("2" == photo) {
            imageLoader!!.displayImage("drawable://" + R.drawable.avatar_a, imguser, options)
        } else if ("3" == photo) {
            imageLoader!!.displayImage("drawable://" + R.drawable.avatar_b, imguser, options)
        }
        else
            imageLoader!!.displayImage(downloadUrl + ilotr + ".jpg", imguser, options)
        // These three tasks start in this order. Each shows the spinner in onPreExecute and hides
        // it in onPostExecute, so the first to finish hides the spinner even while the others are
        // still running.
        checkfriends().execute()
        doilike().execute()
        GetAddtional().execute()
        // The socket is started with the page name "profil2" and the ids of the current user,
        // using the application context.
        val socket = ISNSocket()
        socket.setPage("profil2")
        socket.start(applicationContext,
                iduser, uid )
    }

    /**
     * Rotation is requested through TreatPic with operation "5" for left. Rotate right sends "6".
     */
    fun rotateleft(v: View?) {
        if (iduser == "1") {
            TreatPic().execute("5")
        }
    }

    fun rotateright(v: View?) {
        if (iduser == "1") {
            TreatPic().execute("6")
        }
    }

    /**
     * For iduser "1" only, opens NewPic with the waiting-picture URL for ilotr. finish then
     * removes this profile from the back stack.
     */
    fun checkad(v: View?) {
        if (iduser == "1") {
            val bundle = Intent(applicationContext,
                    NewPic::class.java)
            bundle.putExtra("ilotr", ilotr)
            bundle.putExtra("thumb", "https://www.appsite.example/users/profileswaiting/" + ilotr + ".jpg")
            bundle.putExtra("ulotr", ulotr)
            startActivity(bundle)
            finish()
        }
    }

    /**
     * The dialog text follows friends: 3 asks to cancel a pending request, 1 asks to remove a
     * friend, and any other value asks to add. Yes runs addfriend, which turns the same friends
     * value into a request option.
     */
    fun openfriends(v: View?) {
        val builder = AlertDialog.Builder(this@Profile)
        builder.setIcon(R.drawable.location)
        builder.setTitle("Friends")
        if (friends == 3) {
            builder.setMessage(youwantcancel)
        } else {
            if (friends == 1) builder.setMessage(youwantremove) else builder.setMessage(youwantadd)
        }
        // Only the button labels and the title here are fixed English text; the messages come from
        // the localized strings.
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        builder.setPositiveButton("Yes",  object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                addfriend().execute()
            }
        })
        builder.create()
        builder.show()
    }

    /**
     * makelike decides whether to like or unlike from the current value of ilike.
     */
    fun openlike(v: View?) {
        makelike().execute()
    }

    fun openit(v: View?) {
        openwrite().execute(ilotr, ulotr, photo)
    }

    fun opengallery(v: View?) {
        galleynow().execute()
    }

    fun openblock(v: View?) {
        blocknow().execute()
    }

    /**
     * The spinner is shown here rather than only in the task, so it appears before the background
     * work is scheduled.
     */
    fun profileclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    /**
     * The fourth argument "1" is passed through as params[3] to getInfoForSearch.
     */
    fun searchclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        opensearch().execute(uid, username, iduser, "1")
    }

    /**
     * openchat runs synchronously and hides the spinner again before returning, so it shows only
     * briefly.
     */
    fun chatclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        openchat()
    }

    fun inboxclicked(v: View?) {
        progressBar1!!.visibility = View.VISIBLE
        openinbox().execute(uid, username, iduser, "1")
    }

    /**
     * Closes this profile and returns to whatever activity is under it in the task.
     */
    fun goback(v: View?) {
        finish()
    }

    /**
     * Opens the dashboard with only the premium flag, and this profile stays on the back stack
     * below it.
     */
    fun gohome(v: View?) {
        val bundle = Intent(applicationContext,
                DashboardActivity::class.java)
        bundle.putExtra("mIsPremium", mIsPremium)
        startActivity(bundle)
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing Chat in the task come forward and removes the
     * activities above it instead of stacking a new copy. The result is requested with request
     * code 0.
     */
    fun openchat() {
        val bundleView = Intent(applicationContext, Chat::class.java)
        bundleView.putExtra("mIsPremium", mIsPremium)
        bundleView.putExtra("getlangue", getlangue)
        bundleView.putExtra("username", username)
        bundleView.putExtra("iduser", iduser)
        bundleView.putExtra("uid", uid)
        bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(bundleView, 0)
        progressBar1!!.visibility = View.INVISIBLE
    }

    /**
     * Sends a picture operation code, "5" or "6", to UserFunctions.TreatPic with the fixed
     * argument "2". A result of 1 reloads the picture and confirms, and any other code picks an
     * alert message.
     */
    inner class TreatPic : AsyncTask<String, Void, Int>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): Int {
            return userFunctions!!.TreatPic(iduser, uid, ilotr, "2", params[0])
        }

        override fun onPostExecute(mStrings: Int) {
            if (mStrings == 1) {
                // These options differ from onCreate: no loading delay, radius 150 and in-memory
                // caching on, so the rotated picture is shown right away.
                val options = DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_stub)
                        .showImageForEmptyUri(R.drawable.ic_empty)
                        .showImageOnFail(R.drawable.ic_error)
                        .displayer(RoundedBitmapDisplayer(150))
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build()
                // timestamp forces a fresh download of the rotated picture
                val mydate = System.currentTimeMillis()
                // The ?t= suffix makes the URI different on every reload, so neither cache returns
                // the picture from before the rotation.
                imageLoader!!.displayImage(downloadUrl + ilotr + ".jpg" + "?t=" + mydate,
                        imguser, options)
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                alertDialog.setTitle("Success")
                alertDialog.setMessage("Rotation done")
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                // 800 shows dataerror, 600 shows exception, 500 shows serverpb, and any other
                // failure code shows internetpb.
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            // The spinner is hidden on both the success and failure paths, after the dialog has
            // been shown.
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Fetches extra flags for the profile and returns a two-element array: a status of "1" or "0"
     * followed by the background file name. The gold and fake flags are passed back through the
     * isgold and isfake fields.
     */
    private inner class GetAddtional : AsyncTask<String, Void, Array<String>>() {

        override fun onPreExecute() {}

        override fun doInBackground(vararg param: String): Array<String> {
            // The defaults are kept if the request fails, so status "0" and an empty name mean no
            // flags and no background.
            var res: Array<String> =  arrayOf("0", "");
            isgold = 0
            isfake = 0
            userFunctions = UserFunctions()
            // The language is interpolated into a string template, so a null getlangue is sent as
            // the text "null".
            val json = userFunctions!!
                    .additionalinfo("$getlangue", ilotr, iduser, uid)
            try {
                if (json.getString("er") != null) {
                    res[0] = json.getString("er")
                    // er 2 sets gold, 3 sets fake and 4 sets both, and all three are reported as
                    // status "1". For example, er "4" gives isgold 1, isfake 1 and a result of
                    // ["1", bg]. "1" stays "1" without flags, and any other number becomes "0".
                    if (Integer.parseInt(res[0]) == 2) {
                        isgold = 1
                        res[0] = "1"
                    } else if (Integer.parseInt(res[0]) == 3) {
                        isfake = 1
                        res[0] = "1"
                    } else if (Integer.parseInt(res[0]) == 4) {
                        isgold = 1
                        isfake = 1
                        res[0] = "1"
                    } else {
                        if (Integer.parseInt(res[0]) == 1) {
                        } else {
                            res[0] = "0"
                        }
                    }
                    // bg is read only after er, so a response with er but no bg throws
                    // JSONException here. The status is already set, and the name stays empty.
                    res[1] = json.getString("bg")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return res
        }

        override fun onPostExecute(res: Array<String>) {
            // Flags apply only when the status is "1". Fake gives the picture a red background,
            // and gold reveals the icon hidden in onCreate.
            if (Integer.parseInt(res[0]) == 1) {
                if (isfake == 1) {
                    imguser!!.setBackgroundColor(Color.RED)
                }
                if (isgold == 1) {
                    goldicon!!.visibility = View.VISIBLE
                }
            }
            // A background is downloaded only when the name is longer than 10 characters, so ""
            // and short names such as "a.jpg" are skipped. The URL comes from the inURL string
            // resource and the name.
            if (res[1].length > 10) {
                DownloadImage().execute("https://www." + getString(R.string.inURL) + "/users/backgrounds/profiles/" + res[1])
            }
        }
    }

    /**
     * Downloads one URL and decodes it to a Bitmap off the UI thread. Any IOException is printed
     * and yields null.
     */
    private inner class DownloadImage : AsyncTask<String?, Void?, Bitmap?>() {
        override fun onPreExecute() {}
        override fun doInBackground(vararg param: String?): Bitmap? {
            var imag: Bitmap? = null
            try {
                val `in` = URL(param[0]).openConnection().getInputStream()
                // use closes the stream even if decoding throws. decodeStream returns null for
                // data it cannot decode.
                imag = `in`.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                println(e)
            }
            return imag
        }

        override fun onPostExecute(res: Bitmap?) {
            // A null result passes straight to setImageBitmap, which leaves the background view
            // with no image.
            ProfBackground!!.setImageBitmap(res)
        }
    }

    /**
     * Sends a block request and opens Blocking with the result as a string extra named blocked,
     * whatever code comes back. No error alert is shown on this path.
     */
    private inner class blocknow : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg params: String): Int {
            return userFunctions!!.getblock(iduser, ilotr, uid)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(resu: Int) {
            val bundle = Intent(getApplicationContext(),
                    Blocking::class.java)
            bundle.putExtra("ilotr", ilotr)
            bundle.putExtra("ulotr", ulotr)
            bundle.putExtra("username", username)
            bundle.putExtra("getlangue", getlangue)
            bundle.putExtra("iduser", iduser)
            bundle.putExtra("uid", uid)
            bundle.putExtra("blocked", resu.toString())
            startActivity(bundle)
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads the album of the shown profile and opens the gallery screen, or shows an alert chosen
     * from the er code of the first entry.
     */
    inner class galleynow : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
            layoutload!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg f_url: String): ArrayList<HashMap<String, String>>? {
            var results: ArrayList<HashMap<String, String>>? = null
            // The lock is the task object itself, and every click creates a new task, so it only
            // orders work inside this one run.
            synchronized(this) {
                // Tries up to userFunctions.aessayer times, sleeping 1 s between failed attempts.
                // It stops early on er 0 (album found) or 10 (empty folder). If aessayer is 0,
                // null is returned and onPostExecute throws on the !!.
                for (i in 0 until userFunctions!!.aessayer) {
                    results = userFunctions!!.getAlbum(uid, iduser, ilotr)
                    // Assumes the list has at least one entry with a numeric er value. An empty
                    // list or a missing key throws.
                    if (Integer.parseInt(results!![0]["er"]!!) == 0) return results
                    if (Integer.parseInt(results!![0]["er"]!!) == 10) return results
                    SystemClock.sleep(1000)
                }
            }
            return results
        }

        /**
         * er 0 opens galleryp with the whole list plus the ids, photo and rating. Otherwise 10
         * shows emptyfolder, 100 shows dataerror, 500 or 13 shows exception, 50 shows serverpb,
         * and anything else shows internetpb.
         */
        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val er = Integer.parseInt(contactList!![0]["er"]!!)
            if (er == 0) {
                val bundleView = Intent(applicationContext, galleryp::class.java)
                bundleView.putExtra("contactList", contactList)
                bundleView.putExtra("getlangue", getlangue)
                bundleView.putExtra("ilotr", ilotr)
                bundleView.putExtra("ulotr", ulotr)
                bundleView.putExtra("username", username)
                bundleView.putExtra("iduser", iduser)
                bundleView.putExtra("uid", uid)
                bundleView.putExtra("photo", photo)
                bundleView.putExtra("rating", rating)
                bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The spinner and overlay are hidden only after the gallery has been started on
                // success.
                startActivityForResult(bundleView, 0)
                progressBar1!!.visibility = View.INVISIBLE
                layoutload!!.visibility = View.INVISIBLE
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                if (er == 10) {
                    alertDialog.setTitle("Empty folder")
                    alertDialog.setMessage(emptyfolder)
                } else if (er == 100) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (er == 500 || er == 13) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (er == 50) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                // On failure the overlay stays visible until OK is pressed, so it covers the
                // screen while the alert is open.
                alertDialog.setPositiveButton(ok) { dialog, _ ->
                    progressBar1!!.visibility = View.INVISIBLE
                    layoutload!!.visibility = View.INVISIBLE
                    dialog.cancel()
                }
                alertDialog.show()
            }
        }
    }

    /**
     * Sends the opposite of the current like state and applies the server's answer. With ilike 0
     * it sends "1". A reply of 2 then sets ilike to 1 with the likeyes icon, and a reply of 1 sets
     * ilike to 0 with likeno.
     */
    inner class makelike : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg ms: String): Int {
            val like = if (ilike == 0) "1" else "0"
            return userFunctions!!.makelike(iduser, uid, ilotr, like)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(mStrings: Int) {
            if (mStrings == 1) {
                ilike = 0
                rate!!.setImageResource(R.drawable.likeno)
            } else if (mStrings == 2) {
                ilike = 1
                rate!!.setImageResource(R.drawable.likeyes)
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                // 800 shows dataerror, 444 notwant, 555 othererror, 600 exception and 500
                // serverpb. Any other code shows internetpb, and ilike stays unchanged on every
                // failure.
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (mStrings == 444) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(notwant)
                } else if (mStrings == 555) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(othererror)
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Reads whether the viewer already likes this profile. A reply of 0 or 1 is stored in ilike
     * and drives the like icon, and any other reply shows an alert.
     */
    inner class doilike : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg ms: String): Int {
            return userFunctions!!.doilike(iduser, uid, ilotr)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(mStrings: Int) {
            if (mStrings != 1 && mStrings != 0) {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            } else {
                // The reply doubles as the state, so 1 means liked and 0 means not liked, matching
                // what makelike reads on the next tap.
                if (mStrings == 1) rate!!.setImageResource(R.drawable.likeyes) else rate!!.setImageResource(R.drawable.likeno)
                ilike = mStrings
            }
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Reads the friendship state. 0, 1 and 3 set the follow, followed and waiting icons and are
     * stored in friends. 2 means the other user has sent an invitation, so this task asks the
     * viewer to accept or reject it instead of storing 2.
     */
    inner class checkfriends : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg ms: String): Int {
            return userFunctions!!.checkfriends(iduser, uid, ilotr)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(mStrings: Int) {
            // Only 0, 1 and 3 reach friends here. A reply of 2 is never stored, which keeps
            // addfriend from treating it as a pending state.
            if (mStrings == 0 || mStrings == 1 || mStrings == 3) {
                if (mStrings == 0) makefriends!!.setImageResource(R.drawable.followic) else if (mStrings == 1) makefriends!!.setImageResource(R.drawable.followicy) else if (mStrings == 2 || mStrings == 3) makefriends!!.setImageResource(R.drawable.waiting)
                friends = mStrings
            } else if (mStrings == 2) {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                alertDialog.setTitle("Invitation")
                // REJECT (negative) sets friends to 8 and ACCEPT (positive) sets it to 9 before
                // addfriend runs. Dismissing the dialog another way leaves friends at its previous
                // value.
                alertDialog.setMessage(ulotr + " " + sentfriednreq)
                alertDialog.setNegativeButton("REJECT") { dialog, _ ->
                    friends = 8
                    addfriend().execute()
                    dialog.cancel()
                }
                alertDialog.setPositiveButton("ACCEPT") { dialog, _ ->
                    friends = 9
                    addfriend().execute()
                    dialog.cancel()
                }
                alertDialog.show()
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                // Failure codes 800, 600 and 500 each show their own message, any other code shows
                // internetpb, and the friend icon is left unchanged.
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Turns the friends state into a request option and sends it. The reply updates friends and
     * starts checkfriends again to refresh the icon.
     */
    inner class addfriend : AsyncTask<String, Void, Int>() {
        override fun doInBackground(vararg ints: String): Int {
            // friends 1, 2 or 3 sends "5", 8 sends "3", 9 sends "2", and any other value such as 0
            // sends "1". For example, accepting an invitation sets 9, so "2" is sent.
            val option = if (friends == 2 || friends == 1 || friends == 3) "5" else if (friends == 8) "3" else if (friends == 9) "2" else "1"
            return userFunctions!!.addfriend(iduser, uid, ilotr, option)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(mStrings: Int) {
            // A reply of 2 is stored as 3, the waiting state that openfriends offers to cancel.
            // Replies 1 and 0 are stored as they are.
            if (mStrings == 2) friends = 3 else if (mStrings == 1) friends = 1 else if (mStrings == 0) friends = 0
            // After a successful reply the state is read again through checkfriends, so the icon
            // reflects the server rather than the local guess.
            if (mStrings == 0 || mStrings == 1 || mStrings == 2) checkfriends().execute() else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                // Same codes as makelike, plus 111, which shows maxfriendsreached under the title
                // Friends.
                if (mStrings == 800) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (mStrings == 444) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(notwant)
                } else if (mStrings == 555) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(othererror)
                } else if (mStrings == 600) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (mStrings == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else if (mStrings == 111) {
                    alertDialog.setTitle("Friends")
                    alertDialog.setMessage(maxfriendsreached)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads the private conversation with this profile, using 0, 0 and -1 as the last three
     * request arguments. It opens ChatPrivateActivity with the list, or shows an alert from er.
     */
    inner class openwrite : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun doInBackground(vararg param: String): ArrayList<HashMap<String, String>>? {
            return userFunctions!!.getChatPrivate3(getlangue, iduser, uid, photo, ulotr, ilotr, 0, 0, -1)
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(mStrings: ArrayList<HashMap<String, String>>?) {
            // first is taken before trimming, so the title, idchat, photo and reponse extras come
            // from the original first entry even when trimming removes it from the list.
            val first = mStrings!![0]
            val ers = Integer.parseInt(first["er"]!!)
            // er 3 is treated like 0 and also opens the chat screen.
            if (ers == 0 || ers == 3) {
                // keep only the last 20 entries
                val sizestart = mStrings.size
                // With 25 entries, sizeto is 5 and index 0 is removed five times, leaving the last
                // 20. Lists of 20 or fewer are untouched.
                if (sizestart > 20) {
                    val sizeto = sizestart - 20
                    for (i in 0 until sizeto) mStrings.removeAt(0)
                }
                val titre = first["titre"]
                val idchat = first["idchat"]
                // This local photo shadows the field, so the extra sent is the server's photo and
                // not the one this screen received.
                val photo = first["photo"]
                val reponse = first["reponse"]
                val bundleView = Intent(applicationContext, ChatPrivateActivity::class.java)
                bundleView.putExtra("titre", titre)
                bundleView.putExtra("photo", photo)
                bundleView.putExtra("idchat", idchat)
                bundleView.putExtra("reponse", reponse)
                bundleView.putExtra("username", username)
                bundleView.putExtra("getlangue", getlangue)
                bundleView.putExtra("iduser", iduser)
                bundleView.putExtra("uid", uid)
                bundleView.putExtra("contactList", mStrings)
                startActivity(bundleView)
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
                alertDialog.setIcon(R.drawable.next)
                // 100 shows dataerror, 500 exception and 50 serverpb; any other code shows
                // internetpb.
                if (ers == 100) {
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(dataerror)
                } else if (ers == 500) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(exception)
                } else if (ers == 50) {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(serverpb)
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.show()
            }
            progressBar1!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Runs a search with the four string parameters and the language, retrying up to
     * userFunctions.aessayer times with 1 s pauses. It stops early on er 0 or 100.
     */
    inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var results: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    results = userFunctions!!.getInfoForSearch(
                            getlangue, params[0], params[1], params[2], params[3])
                    if (Integer.parseInt(results!![0]["er"]!!) == 0) return results
                    if (Integer.parseInt(results!![0]["er"]!!) == 100) return results
                    SystemClock.sleep(1000)
                }
            }
            return results
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val ers = Integer.parseInt(contactList!![0]["er"]!!)
            // er 0 opens Searchlist unfiltered with the page count from the first entry. On
            // failure 3 shows emptyfolder, and 100, 500 and 50 map as in openwrite.
            if (ers == 0) {
                val nbPage = contactList[0]["nbPage"]
                val bundleView = Intent(applicationContext, Searchlist::class.java)
                bundleView.putExtra("filtered", "0")
                bundleView.putExtra("username", username)
                bundleView.putExtra("iduser", iduser)
                bundleView.putExtra("uid", uid)
                bundleView.putExtra("getlangue", getlangue)
                bundleView.putExtra("mIsPremium", mIsPremium)
                bundleView.putExtra("nbPage", nbPage)
                bundleView.putExtra("contactList", contactList)
                bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(bundleView, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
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
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Loads the viewer's own profile and opens MyProfile with it. Only er 0 ends the retry loop
     * early, so every other code uses all userFunctions.aessayer attempts with 1 s pauses.
     */
    inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var results: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    results = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
                    if (Integer.parseInt(results!![0]["er"]!!) == 0) return results
                    SystemClock.sleep(1000)
                }
            }
            return results
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val ers = Integer.parseInt(contactList!![0]["er"]!!)
            // Each MyProfile extra is copied from the first map. A key the server left out becomes
            // a null extra rather than failing.
            if (ers == 0) {
                val bundle = Intent(applicationContext,
                        MyProfile::class.java)
                bundle.putExtra("username", username)
                bundle.putExtra("iduser", iduser)
                bundle.putExtra("uid", uid)
                bundle.putExtra("mIsPremium", mIsPremium)
                bundle.putExtra("email", contactList[0]["email"])
                bundle.putExtra("photo", contactList[0]["photo"])
                bundle.putExtra("livingin", contactList[0]["livingin"])
                bundle.putExtra("livinginc", contactList[0]["livinginc"])
                bundle.putExtra("job", contactList[0]["job"])
                bundle.putExtra("lookingfor", contactList[0]["lookingfor"])
                bundle.putExtra("actualrel", contactList[0]["actualrel"])
                bundle.putExtra("annonce", contactList[0]["annonce"])
                bundle.putExtra("registered", contactList[0]["registered"])
                bundle.putExtra("yeux", contactList[0]["yeux"])
                bundle.putExtra("cheuveux", contactList[0]["cheuveux"])
                bundle.putExtra("physique", contactList[0]["physique"])
                bundle.putExtra("demenage", contactList[0]["demenage"])
                bundle.putExtra("fumeur", contactList[0]["fumeur"])
                bundle.putExtra("aenfants", contactList[0]["aenfants"])
                bundle.putExtra("veuenfants", contactList[0]["veuenfants"])
                bundle.putExtra("religion", contactList[0]["religion"])
                bundle.putExtra("country", contactList[0]["country"])
                bundle.putExtra("age1", contactList[0]["age1"])
                bundle.putExtra("rating", contactList[0]["rating"])
                bundle.putExtra("getlangue", getlangue)
                startActivity(bundle)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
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
                } else {
                    alertDialog.setTitle("INTERNET")
                    alertDialog.setMessage(internetpb)
                }
                // Unlike the other alerts, this one has both OK and Cancel, and both only close
                // the dialog.
                alertDialog.setPositiveButton(ok) { dialog, _ -> dialog.cancel() }
                alertDialog.setNegativeButton(cancel) { dialog, _ -> dialog.cancel() }
                alertDialog.create()
                alertDialog.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Loads the inbox and opens Inboxlist. The retry loop ends early on er 0 or 3, and 3 then
     * shows the emptyfolder alert instead of opening the list.
     */
    inner class openinbox : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var results: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                for (i in 0 until userFunctions!!.aessayer) {
                    results = userFunctions!!
                            .GetInbox(params[0], params[1], params[2], params[3], getlangue)
                    if (Integer.parseInt(results!![0]["er"]!!) == 0 || Integer.parseInt(results!![0]["er"]!!) == 3) return results
                    SystemClock.sleep(1000)
                }
            }
            return results
        }

        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val ers = Integer.parseInt(contactList!![0]["er"]!!)
            // On success the page count and the whole list go to Inboxlist, and CLEAR_TOP reuses
            // an existing inbox in the task.
            if (ers == 0) {
                val nbPage = contactList[0]["nbPage"]
                val bundleView = Intent(applicationContext, Inboxlist::class.java)
                bundleView.putExtra("mIsPremium", mIsPremium)
                bundleView.putExtra("getlangue", getlangue)
                bundleView.putExtra("username", username)
                bundleView.putExtra("iduser", iduser)
                bundleView.putExtra("uid", uid)
                bundleView.putExtra("nbPage", nbPage)
                bundleView.putExtra("contactList", contactList)
                bundleView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(bundleView, 0)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val alertDialog = AlertDialog.Builder(this@Profile)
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
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Only on SDK levels below ECLAIR_MR1 is an unrepeated back key routed to onBackPressed. The
     * key event still goes on to the default handling afterwards.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.repeatCount == 0) {
                onBackPressed()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Delegates to the default back handling, which finishes this activity.
     */
    override fun onBackPressed() {
        super@Profile.onBackPressed()
    }

    /**
     * These fields belong to each Profile instance, so opening a second profile leaves the first
     * one's ids in place for its own actions.
     */
    private var uid: String? = null
    /**
     * Read from the ilotr extra; it goes into the picture URLs and into every UserFunctions call
     * made by the tasks.
     */
    private var ilotr: String? = null
    private var photo: String? = null
    private var ulotr: String? = null
    private var username: String? = null
    /**
     * Compared with "1" to allow rotation and picture checking, and passed to every server call
     * along with uid.
     */
    private var iduser: String? = null
    private var mIsPremium: String? = null
    /**
     * Language code used for the locale switch in onCreate and forwarded to the server calls and
     * to the next screens.
     */
    private var getlangue: String? = null
    private var rating: String? = null

    /**
     * Lives on the class, so one ImageLoader reference is shared by every Profile instance and
     * replaced on each onCreate. TreatPic reuses it to reload the rotated picture.
     */
    companion object {
        var imageLoader: ImageLoader? = null
    }
}
