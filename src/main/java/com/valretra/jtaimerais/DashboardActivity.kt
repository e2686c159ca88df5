package com.valretra.jtaimerais

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import library.DatabaseHandler
import library.ISNSocket
import library.UserFunctions

class DashboardActivity : AppCompatActivity() {
    var userFunctions: UserFunctions? = null
    var assis = 0
    private var mWebView: WebView? = null
    @SuppressLint("StaticFieldLeak")
    private var mNotificationBuilder: NotificationCompat.Builder? = null
    private var isReceiverRegistered = false
    private var mRegistrationBroadcastReceiver: BroadcastReceiver? = null
    var inboxt: TextView? = null
    var notift: TextView? = null
    var online: TextView? = null
    var newpics: TextView? = null
    var inbox: TextView? = null
    var notif: TextView? = null
    var terms: String? = null
    var agree: String? = null
    var updatefail: String? = null
    var updatesuccess: String? = null
    var updatetext: String? = null
    var updatetitle: String? = null
    var dataerror: String? = null
    var serverpb: String? = null
    var no: String? = null
    var yes: String? = null
    var cancel: String? = null
    var restart: String? = null
    var exception: String? = null
    var internetpb: String? = null
    var ok: String? = null
    var pleasewaitc: String? = null
    var plusdinfo: String? = null
    var emptyfolder: String? = null
    var closeapp: String? = null
    var onemoretime: String? = null
    var pleasewaitt: TextView? = null
    var chatt: TextView? = null
    var online3 = 0
    var howonline = 0
    var activitiest: TextView? = null
    var friendst: TextView? = null
    var visitorst: TextView? = null
    var howmsgs = 0
    var howmsgs2 = 0
    var layoutload: RelativeLayout? = null
    private var doubleBackToExitPressedOnce = false
    private var isconn = false
    var toptitle: TextView? = null
    var logotitle: ImageView? = null
    lateinit var drawerlayout: DrawerLayout
    private lateinit var user: Array<String>
    var getlangue: String? = null
    private var mAdView: AdView? = null
    var termsaccepted = false
    var readterms: String? = null
    var reloadbutton: ImageView? = null
    var adsrel: RelativeLayout? = null
    var dbHandler: DatabaseHandler? = null

    // Warn the user when the in-app update did not complete
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APP_UPDATE_REQUEST_CODE && resultCode != RESULT_OK) {
            Toast.makeText(this, updatefail, Toast.LENGTH_LONG).show()
        }
    }

    // Starts an immediate update when one is available
    private fun checkForAppUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, APP_UPDATE_REQUEST_CODE)
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(findViewById<View>(R.id.drawer_layout), updatesuccess.toString(),
                Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(restart) { appUpdateManager.completeUpdate() }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.lightgray))
        snackbar.show()
    }

    @SuppressLint("NewApi", "NewApi")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only applies on API levels below 7. Newer platforms call onBackPressed themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
                onBackPressed()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        closedrawer(null)
        // The first press arms exit after 500 ms. A second press after that delay sends the task
        // to the back instead of finishing. Each press disarms the flag and re-arms it after the
        // delay, so two very quick presses do not exit.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true)
        }
        doubleBackToExitPressedOnce = false
        Toast.makeText(this, onemoretime, Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = true }, 500)
    }

    /**
     * Finishes this activity, then brings up the home screen in a new task so the app visibly
     * leaves the foreground.
     */
    fun closeapp() {
        this.finish()
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this.startActivity(homeIntent)
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHandler = DatabaseHandler(applicationContext)
        user = dbHandler!!.userDetails
        // The user record is read by position: 0 is username, 1 is uid, 2 is iduser, 3 is language
        // code and 6 is the terms flag. It must hold at least seven entries.
        username = user[0]
        uid = user[1]
        iduser = user[2]
        getlangue = user[3]
        val current = this.resources.configuration.locale.toString()
        // Forces the stored language over the device locale for this context, so getString below
        // resolves to the user's language. It has to run before setContentView and the string
        // lookups.
        if (current != getlangue) {
            // Changing language :
            val config = Configuration()
            val locale = Locale(getlangue)
            Locale.setDefault(locale)
            config.locale = locale
            val base = this.baseContext
            base.resources.updateConfiguration(config, base.resources.displayMetrics)
        }
        finished = false
        howmsgs2 = 0
        howmanynew22 = 0
        notifnb = 0
        nivo = 0
        assis = 0
        newpicst = 0
        userFunctions = UserFunctions()
        this.setContentView(R.layout.dashboard_drwer)
        drawerlayout = findViewById(R.id.drawer_layout)
        val intent = this.intent

        // Without the extra the user is treated as premium ("1"). The value is overwritten later
        // by isGold and by each successful poll.
        mIsPremium = if (intent.hasExtra("mIsPremium")) {
            intent.getStringExtra("mIsPremium").toString()
        } else {
            "1"
        }
        val nav = findViewById<NavigationView>(R.id.nav_view)
        nav.inflateMenu(R.menu.menu)
        // Main title :
        findViewById<TextView>(R.id.titlehome).setText(getString(R.string.logotitle))
        val header = nav.getHeaderView(0)
        val username_txt = header.findViewById<TextView>(R.id.navusername)
        username_txt!!.setText(username)
        if (mIsPremium == "1")
            username_txt.setTextColor(Color.parseColor("#959a10"))
        header.findViewById<TextView>(R.id.navwebsite).setText(getString(R.string.inURL))
        nav.setNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_seen -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    openseen().execute(uid, username, iduser, "1")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_chat -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    openchat()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_inbox -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    val inbox = Intent(applicationContext, Inboxlist::class.java)
                    inbox.putExtra("mIsPremium", mIsPremium)
                    inbox.putExtra("getlangue", getlangue)
                    inbox.putExtra("username", username)
                    inbox.putExtra("iduser", iduser)
                    inbox.putExtra("uid", uid)
                    inbox.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(inbox, 0)
                    layoutload!!.visibility = View.INVISIBLE
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_profile -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    openmyprof().execute(iduser, username)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_assis -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    OpenAssistance(null)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_search -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    opensearch().execute(uid, username, iduser, "1")

                    if (drawerlayout.isDrawerOpen(GravityCompat.START))
                        drawerlayout.closeDrawer(GravityCompat.START)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_websearch -> {
                    closedrawer(null)
                    getNotif().execute()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_closeapp -> {
                    closedrawer(null)
                    moveTaskToBack(true)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_signout -> {
                    closedrawer(null)
                    userFunctions!!.logoutUser(applicationContext, getlangue)
                    val login = Intent(applicationContext, LoginActivity::class.java)
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    login.putExtra("mIsPremium", "" + mIsPremium)
                    startActivity(login)
                    finish()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.action_about -> {
                    closedrawer(null)
                    layoutload!!.visibility = View.VISIBLE
                    val aboutintent = Intent(applicationContext, about::class.java)
                    aboutintent.putExtra("iduser", iduser)
                    aboutintent.putExtra("uid", uid)
                    aboutintent.putExtra("getlangue", getlangue)
                    startActivity(aboutintent)

                    layoutload!!.visibility = View.INVISIBLE
                    return@OnNavigationItemSelectedListener true
                }

            }
            false
        })
        val toolbar = findViewById<Toolbar>(R.id.activity_main_toolbar)

        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.menuicon)
        setSupportActionBar(toolbar)
        val drawerToggle = object : ActionBarDrawerToggle(this@DashboardActivity, drawerlayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                // Triggered once the drawer closes
                super.onDrawerClosed(drawerView)
                try {
                    val inputMethodManager = getSystemService(
                            Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                            currentFocus?.windowToken, 0)
                } catch (e: Exception) {
                    e.stackTrace
                }

            }

            override fun onDrawerOpened(drawerView: View) {
                // Triggered once the drawer opens
                super.onDrawerOpened(drawerView)
                try {
                    val inputMethodManager = getSystemService(
                            Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(currentFocus!!
                            .windowToken, 0)
                } catch (e: Exception) {
                    e.stackTrace
                }

            }
        }
        drawerlayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        toolbar.setNavigationIcon(R.drawable.menuicon)
        // Chargement...
        layoutload = findViewById(R.id.layoutload)
        pleasewaitt = findViewById(R.id.pleasewaitt)
        inboxt = findViewById(R.id.inboxt)
        notift = findViewById(R.id.notift)
        visitorst = findViewById(R.id.visitorst)
        friendst = findViewById(R.id.friendst)
        activitiest = findViewById(R.id.activitiest)
        chatt = findViewById(R.id.chatt)
        online = findViewById(R.id.online)
        newpics = findViewById(R.id.newpics)
        notif = findViewById(R.id.notif)
        inbox = findViewById(R.id.inbox)
        layoutload!!.visibility = View.VISIBLE
        var versionName = "Unknown"
        try {
            val pinfo = packageManager.getPackageInfo(packageName, 0)
            versionName = pinfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        findViewById<TextView>(R.id.appversion).text = "version $versionName"
        // Only account "1" sees the new pictures counter. OpenProfilePics applies the same check.
        if (iduser != "1") {
            // Enlever l'icone photos :
            newpics!!.visibility = View.GONE
        }
        restart = getString(R.string.restart)
        updatetitle = getString(R.string.update)
        updatetext = getString(R.string.updatetext)
        updatesuccess = getString(R.string.updatesuccess)
        updatefail = getString(R.string.updatefail)
        readterms = getString(R.string.readterms)
        terms = getString(R.string.terms)
        agree = getString(R.string.agree)
        pleasewaitt!!.text = getString(R.string.pleasewait_content)
        chatt!!.text = getString(R.string.action_chat)
        inboxt!!.text = getString(R.string.action_inbox)
        visitorst!!.text = getString(R.string.action_seen)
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
        plusdinfo = getString(R.string.plusdinfo)
        notift!!.text = getString(R.string.notifications)
        friendst!!.text = getString(R.string.amis)
        activitiest!!.text = getString(R.string.activites)
        closeapp = getString(R.string.closeapp)
        onemoretime = getString(R.string.onemoretime)
        layoutload!!.visibility = View.INVISIBLE

        mWebView = findViewById(R.id.webmarquee)
        reloadbutton = findViewById(R.id.reloadbutton)
        mWebView!!.loadUrl("file:///android_asset/www/internet_$getlangue.html")
        // Only the loading overlay is acted on. The stored token flag is read but its value is
        // never used.
        mRegistrationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                layoutload!!.visibility = View.INVISIBLE
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                sharedPreferences.getBoolean("sentTokenToServer", false)
            }
        }

        FirebaseApp.initializeApp(applicationContext)

        // Registering BroadcastReceiver
        registerReceiver()
        // The Firebase token fetch and the first counter poll depend on Play Services. Without
        // them the first poll happens in onResume with the placeholder argument "1".
        if (checkPlayServices()) {

            FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener { instanceIdResult ->
                        try {
                            loadnumber().execute(instanceIdResult.token)
                        } catch (e: Exception) {
                        }
                    }
        }
        adsrel = findViewById(R.id.adsrel)
        // Ads are requested only for the value "0". Any other value, including the default "1",
        // hides the ad container.
        if (mIsPremium == "0") {
            val adView = AdView(this)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = getString(R.string.adsBannerId)
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView?.loadAd(adRequest)
            if (mAdView != null) {
                mAdView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                    }

                    override fun onAdFailedToLoad(errorCode: LoadAdError) {
                        // Code to be executed when an ad request fails.
                        adsrel!!.visibility = View.GONE
                    }

                    override fun onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    override fun onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }

                    override fun onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        adsrel!!.visibility = View.GONE
                    }
                }
            }
        } else {
            // No Ads :
            adsrel!!.visibility = View.GONE
        }
        // A "0" in the terms column shows a non-cancellable dialog, shown again after the terms are
        // read. Only the agree button records acceptance in the local database.
        if (user[6] == "0") {
            // Not Accepted terms :
            termsaccepted = false
            acceptterms()
        } else termsaccepted = true
        checkForAppUpdate()
        userFunctions = UserFunctions()
        // The premium flag from the launching intent is replaced here, after the ad decision above
        // has already been made with the old value.
        mIsPremium = userFunctions!!.isGold(uid, iduser).toString()
        val isnSocket = ISNSocket()
        isnSocket.page = "home"
        isnSocket.start(applicationContext, iduser, uid)
    }

    var mIsPremium: String = "0"

    fun acceptterms() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.block)
        builder.setTitle(getString(R.string.readterms))
        builder.setMessage(terms)
        builder.setCancelable(false)
        builder.setNeutralButton(readterms) { dialog, which ->
            val viewIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www." +
                            getString(R.string.inURL) +
                            "/" + getlangue +
                            "/termsofuse"))
            startActivity(viewIntent)
            acceptterms()
        }
        builder.setPositiveButton(agree) { dialog, which ->
            // Save to db :
            termsaccepted = true
            dbHandler!!.SetTerms()
        }
        builder.create()
        builder.show()
    }

    fun closedrawer(view: View?) {
        if (drawerlayout.isDrawerOpen(GravityCompat.START))
            drawerlayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Lazy so the factory gets the activity only after it has been constructed.
     */
    val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(this)
    }

    /**
     * onStateUpdate offers the restart snackbar once the download has finished. The listener is
     * declared here but not registered in this class.
     */
    private val appUpdatedListener: InstallStateUpdatedListener by lazy {
        object : InstallStateUpdatedListener {
            override fun onStateUpdate(installState: InstallState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                }
            }
        }
    }


    // Menu Drawer Handling
    fun profileclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        openmyprof().execute(iduser, username)
    }

    fun aboutapp(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        val aboutintent = Intent(applicationContext, about::class.java)
        aboutintent.putExtra("iduser", iduser)
        aboutintent.putExtra("uid", uid)
        aboutintent.putExtra("getlangue", getlangue)
        startActivity(aboutintent)
        layoutload!!.visibility = View.INVISIBLE
    }

    fun searchclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        opensearch().execute(uid, username, iduser, "1")
    }

    fun chatclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        openchat()
    }

    fun inboxclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        val inbox = Intent(applicationContext, Inboxlist::class.java)
        inbox.putExtra("mIsPremium", mIsPremium)
        inbox.putExtra("getlangue", getlangue)
        inbox.putExtra("username", username)
        inbox.putExtra("iduser", iduser)
        inbox.putExtra("uid", uid)
        inbox.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(inbox, 0)
        layoutload!!.visibility = View.INVISIBLE
    }

    fun friendsclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        openfriends().execute(uid, username, iduser, "1")
    }

    fun visitorsclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        openseen().execute(uid, username, iduser, "1")
    }

    fun activitiesclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        val activities = Intent(applicationContext, com.valretra.jtaimerais.Activities::class.java)
        activities.putExtra("username", username)
        activities.putExtra("getlangue", getlangue)
        activities.putExtra("iduser", iduser)
        activities.putExtra("uid", uid)
        activities.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(activities, 0)
    }

    fun notifclicked(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        val activities = Intent(applicationContext, com.valretra.jtaimerais.Notifications::class.java)
        activities.putExtra("username", username)
        activities.putExtra("getlangue", getlangue)
        activities.putExtra("iduser", iduser)
        activities.putExtra("uid", uid)
        activities.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(activities, 0)
    }

    fun openchat() {
        val chat = Intent(applicationContext, Chat::class.java)
        chat.putExtra("mIsPremium", mIsPremium)
        chat.putExtra("getlangue", getlangue)
        chat.putExtra("username", username)
        chat.putExtra("iduser", iduser)
        chat.putExtra("uid", uid)
        chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(chat, 0)
    }

    fun OpenProfilePics(view: View?) {
        if (iduser == "1")
            openfriends().execute(uid, username, iduser, "pics")
    }

    fun OpenAssistance(view: View?) {
        layoutload!!.visibility = View.VISIBLE
        val assisintent = Intent(applicationContext, Assistance::class.java)
        assisintent.putExtra("username", username)
        assisintent.putExtra("getlangue", getlangue)
        assisintent.putExtra("iduser", iduser)
        assisintent.putExtra("uid", uid)
        assisintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(assisintent, 0)
    }

    private fun addNotification(notificationText: String?, nb: Int) {
        val notificationIntent = Intent(this,
                DashboardActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // On API 31 and higher a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // used there; older versions use FLAG_ONE_SHOT.
        val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT)
        }
        mNotificationBuilder = NotificationCompat.Builder(
                this, "123")
                .setSmallIcon(R.drawable.ic_home)
                .setContentTitle(notificationText)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
        // The number is set only when it is zero or more. The caller passes only positive totals.
        if (nb >= 0 && mNotificationBuilder != null) {
            mNotificationBuilder!!.setNumber(nb)
        }
        val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel "123" must exist on API 26 and higher before notify, or the notification is not
        // shown. Creating it again with the same id reuses the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("123", notificationText, NotificationManager.IMPORTANCE_LOW))
        }
        // Because the ID remains unchanged, the existing notification is
        // updated.
        notificationManager.notify(123,
                mNotificationBuilder?.build())
    }

    fun complain(message: String) {
        alert("Error: $message")
    }

    fun alert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setNeutralButton(ok, null)
        builder.create().show()
    }

    // Open Activities

    @SuppressLint("StaticFieldLeak")
    inner class openfriends : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            layoutload!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                var i = 0
                // Retries up to aessayer times with a one-second pause. The loop stops early on
                // status 1, 2 or 4, so any other status uses up every attempt before the last
                // result is returned.
                while (i < userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getFriends(getlangue, params[0], params[1], params[2], params[3])
                    // The first map of the list always carries the status under "er". Parsing
                    // assumes the list is non-empty and that the value is a number.
                    if (Integer.parseInt(contactList!![0]["er"]!!) == 1) {
                        break
                    } else if (Integer.parseInt(contactList!![0]["er"]!!) == 2) {
                        break
                    } else if (Integer.parseInt(contactList!![0]["er"]!!) == 4) {
                        break
                    }
                    SystemClock.sleep(1000)
                    i++
                }
            }
            // Still null if aessayer is 0, and onPostExecute then fails on the forced dereference.
            return contactList
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            // Only status 1 opens the friends list here, while the seen, search and profile tasks
            // treat 0 as success.
            if (Integer.parseInt(contactList!![0]["er"]!!) == 1) {
                val longue = contactList[0]["l"]
                // On lance friendslist
                val friends = Intent(applicationContext, Friendslist::class.java)
                friends.putExtra("username", username)
                friends.putExtra("iduser", iduser)
                friends.putExtra("uid", uid)
                friends.putExtra("longue", longue)
                friends.putExtra("getlangue", getlangue)
                friends.putExtra("mIsPremium", mIsPremium)
                friends.putExtra("contactList", contactList)
                friends.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(friends, 0)
                layoutload!!.visibility = View.INVISIBLE
            } else if (Integer.parseInt(contactList[0]["er"]!!) == 4) {
                // Build error message :
                val builder = AlertDialog.Builder(this@DashboardActivity)
                builder.setMessage(emptyfolder)
                builder.setPositiveButton(ok
                ) { dialog, which ->
                }
                builder.show()
                layoutload!!.visibility = View.INVISIBLE
            } else {
                val dlgAlert = AlertDialog.Builder(this@DashboardActivity)
                // Error occurred !!
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    dlgAlert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    dlgAlert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    dlgAlert.setMessage(serverpb)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 3) {
                    dlgAlert.setMessage(emptyfolder)
                } else {
                    dlgAlert.setMessage(internetpb)
                }
                dlgAlert.setPositiveButton(ok) { dialog, which ->
                }
                dlgAlert.show()
                layoutload!!.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class openseen : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            layoutload!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                var i = 0
                while (i < userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoForSeen(getlangue, params[0], params[1], params[2], params[3])
                    // For this call 0 means success and 3 means an empty folder; both stop the
                    // retries at once because another request would not change them.
                    if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                        break
                    } else if (Integer.parseInt(contactList!![0]["er"]!!) == 3)
                    {
                        break
                    }
                    SystemClock.sleep(1000)
                    i++
                }
            }
            return contactList
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                val longue = contactList[0]["l"]
                // On lance seenlist
                val seen = Intent(applicationContext, Seenlist::class.java)
                seen.putExtra("username", username)
                seen.putExtra("iduser", iduser)
                seen.putExtra("uid", uid)
                seen.putExtra("longue", longue)
                seen.putExtra("getlangue", getlangue)
                seen.putExtra("mIsPremium", mIsPremium)
                seen.putExtra("contactList", contactList)
                seen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(seen, 0)
                layoutload!!.visibility = View.INVISIBLE
            } else {
                val dlgAlert = AlertDialog.Builder(this@DashboardActivity)
                // Error occurred !!
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    dlgAlert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    dlgAlert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    dlgAlert.setMessage(serverpb)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 3) {
                    dlgAlert.setMessage(emptyfolder)
                } else {
                    dlgAlert.setMessage(internetpb)
                }
                dlgAlert.setPositiveButton(ok) { dialog, which ->
                }
                dlgAlert.show()
                layoutload!!.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class opensearch : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            layoutload!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                var i = 0
                while (i < userFunctions!!.aessayer) {
                    contactList = userFunctions!!.getInfoForSearch(getlangue, params[0], params[1], params[2], params[3])
                    // Status 100 stops the retries because a data error is not expected to clear
                    // up on a second attempt.
                    if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                        break
                    } else if (Integer.parseInt(contactList!![0]["er"]!!) == 100)
                    {
                        break
                    }
                    SystemClock.sleep(1000)
                    i++
                }
            }
            return contactList
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                val nbPage = contactList[0]["nbPage"]
                // On lance searchlist
                val search = Intent(applicationContext, Searchlist::class.java)
                search.putExtra("filtered", "0")
                search.putExtra("mIsPremium", mIsPremium)
                search.putExtra("username", username)
                search.putExtra("iduser", iduser)
                search.putExtra("uid", uid)
                search.putExtra("getlangue", getlangue)
                search.putExtra("nbPage", nbPage)
                search.putExtra("contactList", contactList)
                search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityForResult(search, 0)
                layoutload!!.visibility = View.INVISIBLE
            } else {
                // Build error message :
                val dlgAlert = AlertDialog.Builder(this@DashboardActivity)
                // Error occurred !!
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    dlgAlert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    dlgAlert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    dlgAlert.setMessage(serverpb)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 3) {
                    dlgAlert.setMessage(emptyfolder)
                } else {
                    dlgAlert.setMessage(internetpb)
                }
                dlgAlert.setPositiveButton(ok) { dialog, which ->
                }
                dlgAlert.show()
                layoutload!!.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            layoutload!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>>? {
            var contactList: ArrayList<HashMap<String, String>>? = null
            synchronized(this) {
                var i = 0
                while (i < userFunctions!!.aessayer) {
                    // Uses the uid and iduser fields directly; the params passed to execute are
                    // ignored.
                    contactList = userFunctions!!.getInfoMyProfile(getlangue, uid, iduser)
                    if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                        break
                    }
                    SystemClock.sleep(1000)
                    i++
                }
            }
            return contactList
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            if (Integer.parseInt(contactList!![0]["er"]!!) == 0) {
                // Opening MyProfile :
                val profile = contactList[0]
                val myprofile = Intent(applicationContext, MyProfile::class.java)
                myprofile.putExtra("username", username)
                myprofile.putExtra("iduser", iduser)
                myprofile.putExtra("uid", uid)
                myprofile.putExtra("mIsPremium", mIsPremium)
                // Getting Data to pass them into MyProfile :
                myprofile.putExtra("email", profile["email"])
                myprofile.putExtra("photo", profile["photo"])
                myprofile.putExtra("livingin", profile["livingin"])
                myprofile.putExtra("livinginc", profile["livinginc"])
                myprofile.putExtra("job", profile["job"])
                myprofile.putExtra("lookingfor", profile["lookingfor"])
                myprofile.putExtra("actualrel", profile["actualrel"])
                myprofile.putExtra("annonce", profile["annonce"])
                myprofile.putExtra("registered", profile["registered"])
                myprofile.putExtra("yeux", profile["yeux"])
                myprofile.putExtra("cheuveux", profile["cheuveux"])
                myprofile.putExtra("physique", profile["physique"])
                myprofile.putExtra("demenage", profile["demenage"])
                myprofile.putExtra("fumeur", profile["fumeur"])
                myprofile.putExtra("aenfants", profile["aenfants"])
                myprofile.putExtra("veuenfants", profile["veuenfants"])
                myprofile.putExtra("religion", profile["religion"])
                myprofile.putExtra("country", profile["country"])
                myprofile.putExtra("age1", profile["age1"])
                myprofile.putExtra("rating", profile["rating"])
                myprofile.putExtra("getlangue", getlangue)
                startActivity(myprofile)
                layoutload!!.visibility = View.INVISIBLE
            } else {
                // Build error message :

                val dlgAlert = AlertDialog.Builder(this@DashboardActivity)
                // Error occurred !!
                if (Integer.parseInt(contactList[0]["er"]!!) == 100) {
                    dlgAlert.setMessage(dataerror)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 500) {
                    dlgAlert.setMessage(exception)
                } else if (Integer.parseInt(contactList[0]["er"]!!) == 50) {
                    dlgAlert.setMessage(serverpb)
                } else {
                    dlgAlert.setMessage(internetpb)
                }
                dlgAlert.setPositiveButton(ok) { dialog, which ->
                }
                dlgAlert.setNegativeButton(cancel) { dialog, which ->
                }
                dlgAlert.create()
                dlgAlert.show()
                layoutload!!.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class getNotif : AsyncTask<String, Void, Int>() {
        private val dialog: ProgressDialog = ProgressDialog(this@DashboardActivity)
        protected override fun onPreExecute() {
            dialog.setMessage(pleasewaitc)
            dialog.setCancelable(false)
            dialog.show()
        }

        protected override fun doInBackground(vararg args: String): Int {
            userFunctions = UserFunctions()
            var truc = 900
            synchronized(this) {
                var i = 0
                while (i < userFunctions!!.aessayer) {
                    truc = userFunctions!!.getNotif(uid, iduser)
                    // 900, 1000 and 600 are treated as transient and retried after a one-second
                    // pause. Any other value ends the loop at once. The initial 900 is what gets
                    // returned if aessayer is 0.
                    if (truc == 900 || truc == 1000 || truc == 600) {
                        SystemClock.sleep(1000)
                        i++
                    } else break
                }
            }
            return truc
        }

        protected override fun onPostExecute(truc: Int) {
            // Results are shown only while the progress dialog is still up. If the dialog was
            // already dismissed, the result is dropped silently.
            if (dialog.isShowing()) {
                dialog.dismiss()

                // 0 and 1 are the two valid notification settings and open the settings screen
                // with that value. Anything else is an error code shown as a message.
                if (truc != 0 && truc != 1) {
                    // Pop up alert :
                    val alertDialog = AlertDialog.Builder(this@DashboardActivity)
                    if (truc == 600) {
                        alertDialog.setMessage(internetpb)
                    } else if (truc == 500) {
                        alertDialog.setMessage(exception)
                    } else if (truc == 50) {
                        alertDialog.setMessage(serverpb)
                    } else {
                        alertDialog.setMessage(internetpb)
                    }
                    alertDialog.setNegativeButton(ok) { dialog, which ->
                    }
                    alertDialog.create()
                    alertDialog.show()
                } else {
                    // Ouvre les réglages
                    val settingsintent = Intent(applicationContext, settings::class.java)
                    settingsintent.putExtra("notif", "" + truc)
                    settingsintent.putExtra("username", username + "")
                    settingsintent.putExtra("getlangue", getlangue)
                    settingsintent.putExtra("mIsPremium", "" + mIsPremium)
                    startActivity(settingsintent)
                    // The dashboard finishes after opening settings, so returning from there does
                    // not land back here.
                    finish()
                }
            }
        }
    }

    @SuppressLint("NewApi", "NewApi")
    private fun registerReceiver() {
        // The guard stops a second registration when onCreate and onResume both call this. onPause
        // clears the flag so the next resume registers again.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mRegistrationBroadcastReceiver!!, IntentFilter("registrationComplete"))
            isReceiverRegistered = true
        }
    }

    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        // A resolvable error shows the Play Services dialog and keeps the activity. An
        // unresolvable error finishes the dashboard. Both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST)!!.show()
            } else {
                finish()
            }
            return false
        }
        return true
    }

    @SuppressLint("NewApi", "NewApi")
    override fun onPause() {
        // The receiver is unregistered on every pause and registered again in onResume, so it only
        // listens while the dashboard is in the foreground.
        finished = true
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver!!)
        isReceiverRegistered = false
        super.onPause()
        closedrawer(null)
    }

    @SuppressLint("StaticFieldLeak")
    inner class loadnumber : AsyncTask<String, Void, Int>() {
        val activity: DashboardActivity get() = this@DashboardActivity
        override fun onPreExecute() {
        }

        /**
         * This runs on a worker thread yet writes activity fields and companion counters that
         * onPostExecute then reads on the main thread. The synchronized block locks only this task
         * instance, so two loadnumber tasks do not exclude each other.
         */
        override fun doInBackground(vararg arg0: String): Int {
            var truc = 0
            synchronized(this) {
                val results = userFunctions!!.jsonnow(uid, iduser, arg0[0])
                // jsonnow returns an int array read by position: index 0 is the status, 1 the
                // online count, 2 the inbox total, 3 the notification count, 4 the account level,
                // 5 the assistance count, 6 the new pictures count and 7 the premium flag. Any
                // other status leaves every counter untouched from the previous run.
                if (results[0] == 0) { // success
                    howmsgs2 = results[2]
                    howmanynew22 = results[1]
                    notifnb = results[3]
                    nivo = results[4]
                    assis = results[5]
                    newpicst = results[6]
                    mIsPremium = results[7].toString()
                } else {
                    // Status 4 is kept apart so onPostExecute leaves the connection banner as it
                    // is; every other failure collapses to 1 and switches the web view to the
                    // offline page.
                    truc = if (results[0] == 4) 4 else 1
                }
            }
            return truc
        }

        override fun onPostExecute(truc: Int) {
            // Only a successful poll refreshes badges and notifications. On failure the counters
            // keep their last values and only the connection state changes.
            if (truc == 0) { // success
                // Disconnect :
                if (nivo == 400) {
                    // going to login activity
                    userFunctions!!.logoutUser(applicationContext, getlangue)
                    val login = Intent(applicationContext, LoginActivity::class.java)
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    login.putExtra("mIsPremium", "" + mIsPremium)
                    startActivity(login)
                    finish()
                } else if (nivo == 100) {
                    // Blocked Account
                    // Every branch resolves the same resource, so the shown text follows the
                    // resource locale set in onCreate, not this comparison.
                    val blockedtxt = if (getlangue == "fr") getString(R.string.blocked_account) else if (getlangue == "ar") getString(R.string.blocked_account) else if (getlangue == "de") getString(R.string.blocked_account) else if (getlangue == "es") getString(R.string.blocked_account) else if (getlangue == "it") getString(R.string.blocked_account) else getString(R.string.blocked_account)
                    Toast.makeText(applicationContext, blockedtxt, Toast.LENGTH_LONG).show()
                    val alertDialog = AlertDialog.Builder(this@DashboardActivity)
                    alertDialog.setTitle("Account")
                    alertDialog.setMessage(blockedtxt)
                    alertDialog.setPositiveButton("Ok") { dialog, which -> finish() }
                    alertDialog.show()
                }
                val assisnoti = findViewById<TextView>(R.id.assistancenot)
                if (assis > 0) {
                    assisnoti.text = "" + assis
                } else {
                    assisnoti.visibility = View.GONE
                }
                if (iduser == "1") {
                    newpics!!.text = "" + newpicst
                } else {
                    newpics!!.visibility = View.GONE
                }

                // Si le total d'inbox a changé ou SI = 0 :
                if (howmsgs2 > howmsgs || howmsgs2 < howmsgs || howmsgs == 0) {
                    // Notification :
                    howmsgs = howmsgs2
                    // Adding text :
                    val mn = "" + howmsgs2 + " new messages"

                    // Adding badge number :
                    if (howmsgs2 > 0) {
                        inbox!!.text = "" + howmsgs2
                        addNotification(mn, howmsgs2)
                    } else {
                        (applicationContext.getSystemService(
                                Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(123)
                        // Updating left menu :
                        inbox!!.text = "" + howmsgs2
                    }

                    // Updating badge counter :
                    val newIntent = Intent(applicationContext, SplashScreen::class.java)
                    // Launcher badges are set through vendor-specific broadcasts and providers,
                    // picked by a case-insensitive substring match on the manufacturer name. Each
                    // vendor branch swallows its own exceptions, so an unsupported launcher never
                    // breaks the poll.
                    val manufacturer = Build.MANUFACTURER
                    if (manufacturer != null) {
                        val htc = manufacturer.lowercase(Locale.US).contains("htc")
                        val sony = manufacturer.lowercase(Locale.US).contains("sony")
                        val samsung = manufacturer.lowercase(Locale.US).contains("samsung")
                        if (sony) {
                            try {
                                newIntent.action = "com.sonyericsson.home.action.UPDATE_BADGE"
                                newIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.valretra.jtaimerais.SplashScreen")
                                newIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true)
                                newIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", howmsgs2)
                                newIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.valretra.jtaimerais")
                                sendBroadcast(newIntent)
                            } catch (e: Exception) {

                            }
                        }
                        if (htc) {
                            try {
                                val shortcutIntent = Intent("com.htc.launcher.action.UPDATE_SHORTCUT")
                                shortcutIntent.putExtra("packagename", "com.valretra.jtaimerais")
                                shortcutIntent.putExtra("count", howmsgs2)
                                sendBroadcast(shortcutIntent)

                                val intent2 = Intent("com.htc.launcher.action.SET_NOTIFICATION")
                                intent2.putExtra("com.htc.launcher.extra.COMPONENT", ComponentName(applicationContext,
                                        "com.valretra.jtaimerais.SplashScreen").flattenToShortString())
                                intent2.putExtra("com.htc.launcher.extra.COUNT", 10)
                                sendBroadcast(intent2)
                            } catch (e: Exception) {

                            }
                        }
                        if (samsung) {
                            try {
                                val cr = applicationContext.contentResolver
                                val uri = Uri.parse("content://com.sec.badge/apps")
                                val vals = ContentValues()
                                vals.put("package", "com.valretra.jtaimerais")
                                vals.put("class", "com.valretra.jtaimerais.SplashScreen")
                                vals.put("badgecount", howmsgs2)
                                // Update first, insert only when no row matched, so repeated polls
                                // keep a single badge row for this package and class.
                                val entryId = cr.update(uri, vals, "package=? AND class=?", arrayOf("com.valretra.jtaimerais", "com.valretra.jtaimerais.SplashScreen"))
                                if (entryId == 0) cr.insert(uri, vals)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                if (notifnb > 0) {
                    notif!!.text = "" + notifnb
                } else {
                    notif!!.text = "" + notifnb
                }
                howonline = howmanynew22
                online3 = howmanynew22
                if (howonline > 0) {
                    online!!.text = "" + howonline
                } else {
                    online!!.text = "" + howonline
                }
                // isconn keeps the online page from reloading on every successful poll. It is only
                // loaded again after a failure has switched to the offline page.
                if (isconn == false) {
                    isconn = true
                    reloadbutton!!.visibility = View.GONE
                    mWebView!!.loadUrl("file:///android_asset/www/internet_" + getlangue + ".html")
                }
            } else if (truc != 4) {
                isconn = false
                reloadbutton!!.visibility = View.VISIBLE
                mWebView!!.loadUrl("file:///android_asset/www/noconnection_" + getlangue + ".html")
            }
            layoutload!!.visibility = View.INVISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        closedrawer(null)
        finished = false
        layoutload!!.visibility = View.INVISIBLE
        registerReceiver()
        // Every resume starts a fresh counter poll. The "1" argument goes to jsonnow in place of
        // the messaging token.
        loadnumber().execute("1")

        appUpdateManager
                .appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    // If the update is downloaded but not installed,
                    // notify the user to complete the update.
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate()
                    }

                    try {
                        // An immediate update that was already in progress is shown again, so the
                        // user cannot leave its flow by returning to the dashboard.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // If an in-app update is already running, resume the update.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this@DashboardActivity, APP_UPDATE_REQUEST_CODE)
                        }
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
    }

    companion object {
        /**
         * These are companion fields, so their values outlive any one activity instance and are
         * shared by all of them. onCreate reassigns them on each creation.
         */
        private var nivo = 0

        private var username: String? = null
        private var iduser: String? = null
        private var uid: String? = null
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private var finished = false
        private const val APP_UPDATE_REQUEST_CODE = 1991
        private var notifnb = 0
        private var howmanynew22 = 0
        private var newpicst = 0

        fun cancelNotification(ctx: Context, notifyId: Int) {
            val nMgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancel(notifyId)
        }
    }
}
