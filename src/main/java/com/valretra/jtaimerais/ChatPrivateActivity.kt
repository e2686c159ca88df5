/*
 * Runs a one-to-one chat screen. It reads the partner and the first page of messages from the
 * intent, keeps a websocket open for live typing signals and new-message pings, and posts text,
 * photos, video and recorded audio through background tasks. A text goes through sendmessage and a
 * file through SendMedia. On success each pushes a chat_message over the socket and then runs
 * reloadprivate, which calls getChatPrivate3 with finalid, limit and sommelu and merges the reply
 * into menuItems before rebinding the list. Ids, language, finalid, sommelu and activityStopped
 * sit in the companion object, so every task and listener reads the same values. The socket is
 * opened by start from onCreate or onResume, closed in onPause and onDestroy, and firstStart keeps
 * a second socket from opening.
 */
package com.valretra.jtaimerais

import android.Manifest
import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ListActivity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.math.sqrt

import library.DatabaseHandler
import library.UserFunctions

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONException
import org.json.JSONObject

/**
 * Extends ListActivity, so the view with id android.R.id.list is the activity's list; onCreate
 * binds it to lv and sets its adapter and listeners.
 */
@Suppress("UNCHECKED_CAST", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
class ChatPrivateActivity : ListActivity() {
    /**
     * Counts recording ticks. startRecording resets it to 0 and each TimerRun tick raises it by
     * one.
     */
    private var timerseconds=0
    /**
     * True only between a successful recorder start and stopRecording. The back key, the cancel
     * and send buttons, onPause and onDestroy all test it before stopping.
     */
    var isrecording = false
    /**
     * Audio playback flag, set by ReadAudio when a clip starts and cleared when it is stopped from
     * any path.
     */
    var isPlaying = false
    /**
     * Video playback flag. ReadVideo sets it, and the back key, onPause and onDestroy clear it.
     */
    var isPlayingv = false
    /**
     * One player is shared by every audio message. ReadAudio releases it before switching rows,
     * and the back key, onPause and onDestroy reset, release and null it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Row view last passed to ReadAudio. It is used to put the play icon back on the row that was
     * playing when another row is tapped or playback stops.
     */
    var ClickedIcon: View? = null
    /**
     * While true, the back key clears the background of the row at actualpos and restores the
     * report button instead of leaving the screen.
     */
    var actions = false
    private var mediaController: MediaController? = null
    /**
     * Position of the last tapped row. check, the back key and DelMessage all use it to find that
     * row in menuItems and in the list.
     */
    var actualpos = 0
    /**
     * Message input. Its editor action sends the text, and its text watcher sends typing markers
     * and swaps the send and record buttons.
     */
    lateinit var sendchat0: EditText
    lateinit var sendb: Button
    lateinit var recordb: Button
    lateinit var addimage: Button
    lateinit var sendrecord: ImageButton
    lateinit var cancelrecord: ImageButton
    lateinit var audiobox: RelativeLayout
    lateinit var timertext: TextView
    /**
     * These strings are read once in onCreate, after the locale switch, so every dialog built
     * later uses the chat's language.
     */
    lateinit var agree: String
    lateinit var terms: String
    lateinit var cancel: String
    lateinit var copymessage: String
    lateinit var choosepicture: String
    lateinit var notsentt: String
    lateinit var dontwant: String
    lateinit var desactiv: String
    lateinit var hedesactiv: String
    lateinit var imagenotauthorized: String
    lateinit var limits: String
    lateinit var fromcam: String
    lateinit var fromgal: String
    lateinit var emptyfolder: String
    lateinit var imageerror: String
    lateinit var yes: String
    lateinit var no: String
    /**
     * Guards start. It is set before a socket is opened and cleared by every close and failure
     * callback, so onResume reopens only after the previous socket has ended.
     */
    var firstStart = false
    /**
     * Set only when the server answers with a connectionId message. Typing markers and
     * sent-message pings go out only while it is true, and senders call start when it is false.
     */
    var isConnected = false
    /**
     * True until the first touch on the full-size image. That touch switches the view to matrix
     * scaling, refits the bitmap and centres it.
     */
    var firsttouch = true
    lateinit var pleasewaitc: String
    lateinit var pleasewaitt: String
    lateinit var readterms: String
    /**
     * Mirrors the stored user flag. While it is false, sending and uploading stop and show
     * acceptterms instead.
     */
    var termsaccepted = false
    lateinit var deleteothers: String
    lateinit var deletethismess: String
    lateinit var hintsend: String
    lateinit var internetpb: String
    lateinit var serverpb: String
    lateinit var exception: String
    lateinit var ok: String
    lateinit var moremsgTitle: String
    lateinit var moremsgContent: String
    /**
     * Smallest scale that fits the whole bitmap on screen. minZoom sets it and CheckView uses it
     * as the zoom floor.
     */
    var minScaleR = 0f
    lateinit var dataerror: String
    lateinit var report: Button
    lateinit var profilepic: String
    /**
     * True while the full-size image layer is visible. check refuses to open another image, and
     * the back key hides the layer and clears it.
     */
    var isshown = false
    /**
     * Ticks once a second for up to 50 s, but onTick calls stopRecording once timerseconds passes
     * 10. The first tick fires at start and shows 0, so the eleventh tick shows 10, raises the
     * count to 11 and stops the clip about ten seconds in. Even and odd counts swap the record
     * button between its two icons, so it blinks.
     */
    val TimerRun: CountDownTimer = object : CountDownTimer(50000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            timertext.text = timerseconds.toString() + " recording.."
            timerseconds += 1
            if (timerseconds%2==0) {
                recordb.setBackgroundResource(R.drawable.record_icon)
            } else {
                recordb.setBackgroundResource(R.drawable.record_icon_stop)
            }
            if (timerseconds > 10) {
                stopRecording()
            }
        }

        // Reached only if 50 s pass without stopRecording cancelling the timer.
        override fun onFinish() {
            timertext.text = "Record Finish"
        }
    }
    /**
     * Set when ReadVideo starts a clip and never cleared here. Nothing else in the class reads it.
     */
    var isshownv = false
    /**
     * Screen-fitted copy of the opened image. minZoom and center measure against its size, so it
     * must be assigned in check before either of them runs.
     */
    lateinit var bitmap: Bitmap

    /**
     * While false, the first non-blank character typed swaps the record button for send. Clearing
     * the box sets it back to false.
     */
    var isKeyboardShowing = false
    lateinit var progressBar1: ProgressBar
    lateinit var relnotsent: RelativeLayout
    lateinit var notsent: TextView
    lateinit var iswriting: TextView
    lateinit var imgchat: ImageView
    /**
     * Records that the typing marker has gone out. For example, typing "h" sends "*it*" and sets
     * this flag, "he" sends nothing, and deleting back to empty sends "*st*" and clears the flag.
     */
    var typingsent = false
    lateinit var more: ImageButton
    /**
     * User details row from the local database. Index 6 holds the terms flag, and "0" there makes
     * onCreate show acceptterms.
     */
    lateinit var user: Array<String>
    lateinit var imgbig: ImageView
    lateinit var videoView: VideoView
    lateinit var internet: ImageView
    /**
     * Live transform of the full-size image. savedMatrix holds the state at the start of a drag or
     * pinch, so each move is applied from that state and moves don't stack.
     */
    lateinit var matrix: Matrix
    lateinit var savedMatrix: Matrix
    lateinit var flag: ImageView
    lateinit var copybutton: ImageButton
    /**
     * Set when a touch leaves the view. While it is true, move events don't scale, and the next
     * ACTION_DOWN clears it.
     */
    var isoutside = false
    lateinit var trashbutton: ImageButton
    /**
     * Rows shown in the list, each a map of strings. Row 0 of the intent's list also carries
     * status keys such as er, finalid, sl and li. onCreate and reloadprivate trim rows from the
     * front to keep about 20.
     */
    lateinit var menuItems: ArrayList<HashMap<String, String>>
    lateinit var lv: ListView
    lateinit var adapter: PrivateAdapter
    lateinit var layoutload: RelativeLayout
    lateinit var boxvideo: RelativeLayout
    lateinit var boxui: RelativeLayout
    lateinit var userFunction: UserFunctions
    lateinit var dbHandler: DatabaseHandler
    /**
     * Server text from key m, kept by sendmessage for whichever dialog its result code picks.
     */
    var limitedmessage: String? = null
    var serverResponseCode = 0
    /**
     * Close code passed on every socket close. 1000 is the normal-closure code of the WebSocket
     * standard.
     */
    var closeStatus = 1000
    var connectionId = ""
    /**
     * Read from resources in onCreate. It names the room in the socket URL, and joined with hisid
     * it forms the connectionId of every chat_message, which incoming messages must match.
     */
    var websitesocket = ""
    private lateinit var mClient: OkHttpClient
    /**
     * Assigned only by start. As a lateinit property it must be set before onPause, onDestroy or
     * any sender uses it, which onCreate ensures by calling start.
     */
    private lateinit var mWebSocket: WebSocket

    /**
     * Gesture state of the image viewer: NONE, DRAG or ZOOM. Touch down and pointer down set it,
     * and move events and CheckView read it.
     */
    var mode = NONE

    // Remember some things for zooming
    var savedscale = 1f
    /**
     * Touch point where a drag began. Each move translates by the full offset from this point,
     * applied to savedMatrix.
     */
    var start = PointF()
    var mid = PointF()
    /**
     * Finger spacing when a pinch began. Each move scales by newDist / oldDist, so 100 px growing
     * to 150 px gives a scale of 1.5.
     */
    var oldDist = 1f
    /**
     * Sends the back key through onBackPressed, so the layered closing below also runs on devices
     * that deliver it as a key event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            true
        } else super.onKeyDown(keyCode, event)
    }
    
    
    /**
     * Closes one layer per press, in this order: full-size image, recording, video, audio, then
     * the row highlight. The activity leaves only when none of these is active. Only the first
     * matching branch runs, so if a recording and audio playback are both active, one press stops
     * the recording and a second press stops the audio.
     */
    @SuppressLint("SetTextI18n")
    override fun onBackPressed() {
        when {
            isshown -> {
                isshown = false
                layoutload.visibility = View.GONE
            }
            isrecording -> {
                stopRecording()
            }
            isPlayingv || videoView.isPlaying -> {
                videoView.stopPlayback()
                mediaController!!.hide()
                isPlayingv=false
                boxvideo.visibility = View.GONE
            }
            // Also taken when a player is still held after playback ended. ClickedIcon is the row
            // whose button shows the pause icon, and it gets the play icon back.
            isPlaying || mediaPlayer != null -> {
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
                isPlaying = false
                ClickedIcon!!.findViewById<ImageButton>(R.id.playaudio).setImageResource(R.drawable.playicon)
            }
            else -> {
                // The highlighted row may be off screen. A visible row is found among lv's
                // children by its offset from firstVisiblePosition; otherwise a view is built from
                // the adapter. For example, with rows 10 to 17 visible and actualpos 12, child 2
                // is cleared.
                if (actions) {
                    val firstVisiblePosition = lv.firstVisiblePosition
                    val lastVisiblePosition = firstVisiblePosition + lv.childCount - 1
                    val pos = actualpos
                    if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
                        val v = lv.getChildAt(pos - firstVisiblePosition)
                        val c = v.findViewById<RelativeLayout>(R.id.bigbox)
                        c.setBackgroundColor(Color.TRANSPARENT)
                    } else {
                        val c =
                            lv.adapter.getView(actualpos, null, lv)
                                .findViewById<RelativeLayout>(R.id.bigbox)
                        c.setBackgroundColor(Color.TRANSPARENT)
                    }
                    copybutton.visibility = View.GONE
                    report.visibility = View.VISIBLE
                    trashbutton.visibility = View.GONE
                    actions = false
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Reads the chat identity from the intent into companion fields, switches the locale if it
     * differs from getlangue, binds the views and opens the socket. Row 0 of contactList carries
     * status: er 0 supplies finalid, sl seeds sommelu, li and age fill the header, and er 3 leaves
     * the list without an adapter.
     */
    @SuppressLint("SetWorldReadable")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent
        username = extras.getStringExtra("username")
        iduser = extras.getStringExtra("iduser")
        uid = extras.getStringExtra("uid")
        hisid = extras.getStringExtra("idchat")
        photo = extras.getStringExtra("photo")
        ulotr = extras.getStringExtra("titre")
        getlangue = extras.getStringExtra("getlangue")
        val s = extras.getStringExtra("titre")
        // The caller must pass contactList with at least one row, because row 0 is read below for
        // status and header fields.
        menuItems = intent.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>

        // Runs before setContentView, so the layout and the strings read below resolve in
        // getlangue. Locale.setDefault also changes the default for the whole process.
        if (resources.configuration.locale.toString() != getlangue) {
            val locale = Locale(getlangue!!)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )
        }
        setContentView(R.layout.chating_list)
        websitesocket = getString(R.string.websitesocket)
        // Companion values outlive the activity, so they are reset here. Otherwise a previous
        // chat's finalid would be used when reloading this one.
        activityStopped = false
        finalid = 0
        limit = 0

        lv = findViewById(android.R.id.list)
        layoutload = findViewById(R.id.layoutload)
        boxvideo = findViewById(R.id.boxvideo)
        layoutload.visibility = View.GONE
        boxvideo.visibility = View.GONE

        boxui = findViewById(R.id.boxui)
        imgbig = findViewById(R.id.imgbig)
        internet = findViewById(R.id.internet)

        progressBar1 = findViewById(R.id.progressBar1)
        progressBar1.visibility = ProgressBar.INVISIBLE
        notsent = findViewById(R.id.notsent)
        iswriting = findViewById(R.id.iswriting)
        relnotsent = findViewById(R.id.relnotsent)
        relnotsent.visibility = View.GONE
        imgchat = findViewById(R.id.imgchat)
        more = findViewById(R.id.more)
        report = findViewById(R.id.report)
        sendb = findViewById(R.id.sendb)
        copybutton = findViewById(R.id.copybutton)
        trashbutton = findViewById(R.id.trashbutton)
        copybutton.visibility = View.GONE
        trashbutton.visibility = View.GONE
        report.visibility = View.VISIBLE
        sendb.visibility = View.GONE
        title = s
        // The shared loader must be initialised before the displayImage calls below. check
        // initialises the same singleton again before showing a full-size image.
        imageLoader = ImageLoader.getInstance()
        imageLoader!!.init(ImageLoaderConfiguration.createDefault(applicationContext))


        addimage = findViewById(R.id.addimage)
        recordb = findViewById(R.id.recordb)
        sendrecord = findViewById(R.id.sendrecord)
        cancelrecord = findViewById(R.id.cancelrecord)
        audiobox = findViewById(R.id.audiobox)
        timertext = findViewById(R.id.timertext)


        audiobox.visibility = View.GONE
        cancelrecord.visibility = View.GONE
        sendrecord.visibility = View.GONE


        videoView = findViewById(R.id.videoView)
        // Photo codes "2" and "3" pick the bundled drawable as 1 and 2. Any other value loads
        // the partner's thumbnail from downloadUrl by hisid.
        if ("2" == photo || "3" == photo) {
            var s5 = "2"
            if ("2" == photo) {
                s5 = "1"
            }
            imageLoader!!.displayImage(if (s5.toInt() == 1) "drawable://" + R.drawable.avatar_a else "drawable://" + R.drawable.avatar_b, imgchat)
        } else {
            // The thumbnail loads after a 300 ms delay, is rounded with radius 220 and is cached
            // on disk only. RGB_565 takes two bytes per pixel instead of four.
            val options: DisplayImageOptions = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadingimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(false)
                .delayBeforeLoading(300)
                .displayer(RoundedBitmapDisplayer(220)).cacheInMemory(false)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
            imageLoader!!.displayImage(
                downloadUrl + hisid + ".jpg",
                imgchat, options
            )
        }
        report.text = getString(R.string.report)
        readterms = getString(R.string.readterms)
        agree = getString(R.string.agree)
        terms = getString(R.string.terms)
        deleteothers = getString(R.string.deleteothers)
        copymessage = getString(R.string.copytext)
        deletethismess = getString(R.string.deletethismess)
        hintsend = getString(R.string.typemess)
        cancel = getString(R.string.cancel)
        yes = getString(R.string.yes)
        no = getString(R.string.no)
        pleasewaitc = getString(R.string.pleasewait_content)
        pleasewaitt = getString(R.string.pleasewait_title)
        serverpb = getString(R.string.serverpb)
        exception = getString(R.string.exception)
        internetpb = getString(R.string.internetpb)
        ok = getString(R.string.ok)
        dataerror = getString(R.string.dataerror)
        emptyfolder = getString(R.string.emptyfolder)
        moremsgTitle = getString(R.string.moremsgTitle)
        moremsgContent = getString(R.string.moremsgContent)
        choosepicture = getString(R.string.choosepicture)
        fromcam = getString(R.string.fromcam)
        fromgal = getString(R.string.fromgal)
        imageerror = getString(R.string.imageerror)
        imagenotauthorized = getString(R.string.imagenotauthorized)
        limits = getString(R.string.limits)
        profilepic = getString(R.string.profilepic)
        dontwant = getString(R.string.dontwant)
        desactiv = getString(R.string.desactiv)
        hedesactiv = getString(R.string.hedesactiv)
        notsentt = getString(R.string.notsentt)

        sendchat0 = findViewById(R.id.sendchat)
        sendchat0.setHint(hintsend)
        // Enter or Done sends the message. Any other editor action clears the box.
        sendchat0.setOnEditorActionListener { _, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                // Enter can arrive as a key event or as the Done action, depending on the
                // keyboard. The trim drops every character at or below a space, so a text of only
                // spaces or newlines clears the box and is not sent.
                val toto =
                    sendchat0.text.toString().trim { it <= ' ' }
                if (toto.isEmpty() || toto == "\n") {
                    sendchat0.setText(null)
                } else {
                    sendmessage().execute(toto)
                }
            } else {
                sendchat0.setText(null)
            }
            // Returning false leaves the event to the editor's default handling as well.
            false
        }
        // Sends a typing marker the first time the box turns non-blank and a stop marker whenever
        // it turns blank, and swaps the send and record buttons to match. Nothing is sent and no
        // button changes while the socket is not connected.
        sendchat0.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (isConnected) {
                    val messageso = JSONObject()
                    val innerb1 = JSONObject()
                    try {
                        // The typingsent check lets only the first non-blank change send a marker,
                        // so later keystrokes in the same text send nothing.
                        if (!typingsent && sendchat0.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                            messageso.put("type", "chat_message")
                            innerb1.put("connectionId", "$websitesocket$hisid")
                            innerb1.put("OtherUserId", hisid)
                            innerb1.put("message", "*it*")
                            messageso.put("data", innerb1)
                            mWebSocket.send(messageso.toString())
                            typingsent = true
                            if (!isKeyboardShowing) {
                                sendb.isEnabled = true
                                sendb.visibility = View.VISIBLE
                                recordb.isEnabled = false
                                recordb.visibility = View.GONE
                            }
                        } else if (sendchat0.text.toString().trim { it <= ' ' }.isEmpty()) {
                            messageso.put("type", "chat_message")
                            innerb1.put("connectionId", "$websitesocket$hisid")
                            innerb1.put("OtherUserId", hisid)
                            innerb1.put("message", "*st*")
                            messageso.put("data", innerb1)
                            mWebSocket.send(messageso.toString())
                            typingsent = false
                            isKeyboardShowing = false
                            sendb.isEnabled = false
                            sendb.visibility = View.GONE
                            recordb.isEnabled = true
                            recordb.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Closing the socket leads to the close callbacks clearing isConnected and
                        // firstStart, so the next onResume or send opens a new socket.
                        mWebSocket.close(closeStatus, "Socket Closed !!")
                    }
                }
            }
        })
        internet.setImageResource(R.drawable.connected)
        // An er of 0 means row 0 carries finalid. reloadprivate later compares the server's
        // finalid against this value to decide whether to append rows.
        val first = menuItems[0]
        var balise = first.getValue("er")
        if (balise.toInt() == 0) {
            balise = first.getValue("finalid")
            finalid = balise.toInt()
        }
        val age = first["age"]
        var b = first["li"]
        val viewhis = findViewById<TextView>(R.id.usernamem)
        val viewhis2 = findViewById<TextView>(R.id.agecountry)
        viewhis.text = ulotr
        viewhis2.text = "$b - $age"
        flag = findViewById<ImageView>(R.id.flag)
        // The lower-cased country code in li names the flag drawable. "do" becomes "flag_do"
        // because a resource name can't be a Java keyword. getIdentifier returns 0 for a name it
        // can't find.
        var string = b!!.lowercase(Locale.getDefault())
        b = b.lowercase(Locale.getDefault())
        if ("do" == b) {
            string = "flag_do"
        }
        flag.setImageResource(
            resources.getIdentifier(
                string,
                "drawable",
                packageName
            )
        )
        val result = menuItems[0].getValue("er")

        // Closes the socket before opening the partner profile. try/finally makes the profile task
        // start even if close throws.
        imgchat.setOnClickListener {
            try {
                if (isConnected) {
                    mWebSocket.close(closeStatus, "Socket Closed !!")
                }
            } finally {
                openprofile().execute(hisid, ulotr, photo)
            }
        }
        more.setOnClickListener { onBackPressed() }

        // Keeps only the last 20 rows. With 27 rows, 7 are removed from the front. Status fields
        // were read from row 0 before it could be removed.
        if (result.toInt() != 3) {
            if (menuItems.size > 20) {
                val i = menuItems.size - 20
                for (j in 0 until i) {
                    menuItems.removeAt(0)
                }
            }
            // Seeds sommelu from sl. reloadprivate compares later sl values against it.
            balise = first.getValue("sl")
            sommelu = balise.toInt()
            adapter = PrivateAdapter(
                this, menuItems, iduser, getlangue
            )
            lv.adapter = adapter
            lv.isLongClickable = true
            lv.isClickable = true
            lv.onItemLongClickListener = MessageLongClickListener(this)
            lv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    actualpos = position
                    check(position)
                }
            }
        }
        dbHandler = DatabaseHandler(applicationContext)

        user = dbHandler.userDetails
        // A "0" flag means terms are not yet accepted. acceptterms opens its dialog, and every
        // send or upload shows it again until agree is pressed.
        if (user[6] == "0") {
            termsaccepted = false
            acceptterms()
        } else {
            termsaccepted = true
        }
        // onResume runs right after onCreate. Setting firstStart here keeps it from opening a
        // second socket.
        if (!firstStart) {
            firstStart = true
            start()
        }
        // Blink animation for the typing indicator, started and cleared from the socket listener.
        animblink = AnimationUtils.loadAnimation(applicationContext, R.anim.blink)
        recordb.setOnClickListener {
            if (isrecording) {
                stopRecording()
            } else {
                startRecording()
            }
        }
        // Stops any running recording, puts the text input back and unlocks rotation. The recorded
        // file is not sent.
        cancelrecord.setOnClickListener {
            if (isrecording) {
                stopRecording()
            }
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            audiobox.visibility = View.GONE
            sendchat0.visibility = View.VISIBLE
            addimage.visibility = View.VISIBLE
            if (isrecording) {
                stopRecording()
            }
        }
        // Uploads the file at currentRecordPath as audio. SendMedia's onPostExecute unlocks the
        // rotation that startRecording locked.
        sendrecord.setOnClickListener {
            if (isrecording) {
                stopRecording()
            }
            audiobox.visibility = View.GONE
            sendchat0.visibility = View.VISIBLE
            addimage.visibility = View.VISIBLE
            if (isrecording) {
                stopRecording()
            }
            SendMedia().execute(currentRecordPath, "audio")
        }
    }

    /**
     * Toggles playback for one audio row. If a clip is playing, its player is released and its
     * row's icon reset. Tapping the same row again stops there, because toto is false. Tapping
     * another row starts a new player on audioUrl. prepare is synchronous, so the source is opened
     * on the calling thread before start.
     */
    fun ReadAudio(audioUrl: String, convertView: View) {
        var toto = true
        if (isPlaying) {
            mediaPlayer!!.pause()
            mediaPlayer!!.release()
            val playpause: ImageButton
            playpause = if (ClickedIcon != null) {
                // toto stays true only when a different row was tapped, which starts the new row
                // after stopping the old one.
                toto = ClickedIcon != convertView
                ClickedIcon!!.findViewById<ImageButton>(R.id.playaudio)
            } else {
                convertView.findViewById<ImageButton>(R.id.playaudio)
            }
            playpause.setImageResource(R.drawable.playicon)
            isPlaying = false
            mediaPlayer = null
        }
        if (toto) {
            val playpause: ImageButton =
                convertView.findViewById<ImageButton>(R.id.playaudio)
            // Errors from setDataSource and prepare are only printed. isPlaying is still set and
            // start is still called on the player.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
            }
            try {
                mediaPlayer?.setDataSource(audioUrl)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            try {
                mediaPlayer?.prepare()
            } catch (e3: IllegalStateException) {
                e3.printStackTrace()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }
            isPlaying = true
            playpause.setImageResource(R.drawable.pauseicon)
            mediaPlayer?.start()
        }
        // The row is stored even when playback just stopped, so the next tap on it starts playback
        // again.
        ClickedIcon = convertView
    }

    /**
     * Shows the video layer and streams videoUrl through the VideoView with a MediaController
     * anchored to it. One controller is kept and reused across clips, and a clip that is already
     * playing is stopped first.
     */
    fun ReadVideo(videoUrl: String, convertView: View) {
        boxvideo.visibility = View.VISIBLE
        if (isPlayingv) {
            videoView.stopPlayback()
            isPlayingv = false
        }
        if (mediaController == null) {
            mediaController = MediaController(this)
        }
        mediaController!!.setAnchorView(videoView)
        val videoUri: Uri = Uri.parse(videoUrl)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(videoUri)
        videoView.requestFocus()
        videoView.start()
        isshownv = true
        isPlayingv = true
    }


    /**
     * Builds the room URL from socket_url, websitesocket, iduser and uid, and opens the socket
     * with an EchoWebSocketListener. The socket counts as connected only after the server sends a
     * connectionId message.
     */
    private fun start() {
        mClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url("wss://" + getString(R.string.socket_url) + "/wss/?room=isn_" + websitesocket + "&website=" + websitesocket + "&userid=" + iduser + "&uid=" + uid + "&w=1&a=0&ios=0")
            .build()
        val listener = EchoWebSocketListener()
        mWebSocket = mClient.newWebSocket(request, listener)
        // The dispatcher's executor is shut down right after the socket is requested. A shut-down
        // executor takes no new tasks, so every call to start builds a new OkHttpClient.
        mClient.dispatcher().executorService()
            .shutdown()
        mClient.connectionPool().evictAll()
    }

    /**
     * Shows three choices. Read opens the terms page in a browser and leaves the flag unchanged.
     * Cancel opens DashboardActivity with itemsel "100" and finishes this screen. Agree sets the
     * flag in memory and in the database through SetTerms.
     */
    fun acceptterms() {
        val alert = AlertDialog.Builder(this)
        alert.setIcon(R.drawable.block)
        alert.setTitle("Terms & Conditions")
        alert.setMessage(terms)
        alert.setNeutralButton(
            readterms
        ) { _, _ ->
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www." + getString(R.string.inURL) + "/" + getlangue + "/termsofuse"))
            startActivity(intent)

        }
        alert.setNegativeButton(
            cancel
        ) { _, _ ->
            val intenti = Intent(applicationContext, DashboardActivity::class.java)
            intenti.putExtra("itemsel", "100")
            startActivity(intenti)
            finish()
        }
        alert.setPositiveButton(
            agree
        ) { _, _ ->
            termsaccepted = true
            dbHandler.SetTerms()
        }
        alert.create()
        alert.show()
    }

    /**
     * Starts blocknow. The View parameter gives it the signature of a click handler.
     */
    fun openblock(v: View) {
        blocknow().execute()
    }

    /**
     * Calls getblock off the UI thread and passes its integer result as the string extra "blocked"
     * to the Blocking screen, together with the chat identity. The progress bar shows meanwhile.
     */
    private inner class blocknow : AsyncTask<String?, Void?, Int>() {
        override fun onPreExecute() {
            progressBar1.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg params: String?): Int {
            userFunction = UserFunctions()
            return userFunction.getblock(iduser, hisid, uid)
        }

        override fun onPostExecute(resu: Int) {
            val intent = Intent(applicationContext, Blocking::class.java)
            intent.putExtra("ilotr", hisid)
            intent.putExtra("ulotr", ulotr)
            intent.putExtra("username", username)
            intent.putExtra("getlangue", getlangue)
            intent.putExtra("iduser", iduser)
            intent.putExtra("uid", uid)
            intent.putExtra("blocked", "" + resu)
            intent.putExtra("getlangue", getlangue)
            startActivity(intent)
            progressBar1.visibility = ProgressBar.INVISIBLE
        }
    }

    /**
     * Opens an image message full screen when its text contains the image marker in any letter
     * case. Any other message does nothing, and so does a tap while an image is already shown. The
     * marker is removed and the remaining text is appended to the profiles path to form the URL.
     */
    fun check(position: Int) {
        if (!isshown) {
            var i = position
            val after = menuItems[i].getValue("message")
            val final1 = after.lowercase(Locale.getDefault())
            if (final1.contains("*|*image*|*")) {
                layoutload.visibility = View.VISIBLE
                isshown = true
                val url = "https://www.chatapp.example/users/emails/profiles/$after".replace("*|*image*|*", "")
                val options: DisplayImageOptions = DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build()
                imageLoader = ImageLoader.getInstance()
                imageLoader!!.init(ImageLoaderConfiguration.createDefault(applicationContext))
                imageLoader!!.displayImage(url, imgbig, options)
                firsttouch = true
                dm = DisplayMetrics()
                getWindowManager().defaultDisplay.getMetrics(dm)
                firsttouch = true
                // Scales the loaded bitmap to fit the screen with its aspect ratio kept.
                // FIT_CENTER shows it centred until the first touch switches to matrix control.
                val tbmp =
                    (imgbig.drawable as BitmapDrawable).bitmap
                bitmap = BitmapResizer(tbmp, dm.widthPixels, dm.heightPixels)
                imgbig.setImageBitmap(bitmap)
                matrix = Matrix()
                savedMatrix = Matrix()
                imgbig.scaleType = ImageView.ScaleType.FIT_CENTER
                // The first touch switches to MATRIX scaling, refits the bitmap, applies minZoom
                // and centres the image. After that, touch down starts a drag and a second finger
                // starts a zoom around the midpoint. Up, a pointer up or an outside touch ends
                // either. Every event applies the matrix and runs CheckView.
                imgbig.setOnTouchListener { view, event ->
                    val view = view as ImageView
                    if (firsttouch) {
                        view.scaleType = ImageView.ScaleType.MATRIX
                        val tbmp = (view.drawable as BitmapDrawable).bitmap
                        bitmap = BitmapResizer(tbmp, dm.widthPixels, dm.heightPixels)
                        view.setImageBitmap(bitmap)
                        val bounds = RectF(
                            0f,
                            0f,
                            dm.widthPixels.toFloat(),
                            dm.heightPixels.toFloat()
                        )
                        matrix.mapRect(bounds)
                        minZoom()
                        center()
                        firsttouch = false
                    }

                    dumpEvent(event)
                    // ACTION_MASK removes the pointer index bits, so POINTER_DOWN and POINTER_UP
                    // match for any finger.
                    i = event.action and MotionEvent.ACTION_MASK
                    when (i) {
                        MotionEvent.ACTION_DOWN -> {
                            savedMatrix.set(matrix)
                            // Indexed assignment on a PointF calls set(x, y), so this stores the
                            // touch coordinates.
                            start[event.x] = event.y
                            isoutside = false
                            mode = DRAG
                        }
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            oldDist = spacing(event)
                            // Two fingers closer than 5 px don't start a zoom, so a tiny oldDist
                            // can't produce large ratios. For example, 2 px growing to 100 px
                            // would scale by 50.
                            if (oldDist > 5f) {
                                savedMatrix.set(matrix)
                                midPoint(mid, event)
                                mode = ZOOM
                            }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                            mode = NONE
                        }
                        MotionEvent.ACTION_OUTSIDE -> {
                            mode = NONE
                            isoutside = true
                        }
                        // A drag translates from savedMatrix by the total offset. Started at (100,
                        // 200) and now at (130, 180), the image moves by (30, -20).
                        MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                            matrix.set(savedMatrix)
                            matrix.postTranslate(
                                event.x - start.x,
                                event.y - start.y
                            ) // create the transformation in the matrix of points
                        } else if (!isoutside) {
                            if (mode == ZOOM) {
                                val newDist = spacing(event)
                                // Spacing of 10 px or less is ignored, and the matrix keeps its
                                // last scale.
                                if (newDist > 10f) {
                                    matrix.set(savedMatrix)
                                    savedscale = newDist / oldDist
                                    matrix.postScale(savedscale, savedscale, mid.x, mid.y)
                                } // set the scaling around the midpoint
                            }
                        }
                    }
                    view.setImageMatrix(matrix) // display the transformation on screen
                    CheckView()
                    true
                }
            }
        }
    }

    /**
     * Computes the fit scale. For a 1080x1920 screen and a 1080x2400 bitmap, scaleX is 1.0 and
     * scaleY 0.8, so minScaleR is 0.8 and the matrix is scaled by 0.8. A bitmap no larger than the
     * screen gives 1 or more and is left at its size.
     */
    private fun minZoom() {
        val scaleX: Float = dm.widthPixels.toFloat() / bitmap.width
        val scaleY: Float = dm.heightPixels.toFloat() / bitmap.height
        minScaleR = Math.min(scaleX, scaleY)
        if (minScaleR < 1.0) {
            matrix.postScale(minScaleR, minScaleR)
        }
    }

    /**
     * During a pinch, a scale below minScaleR resets the matrix to exactly that scale, and a scale
     * above MAX_SCALE returns to the state at the start of the pinch. The image is then recentred
     * in every mode.
     */
    private fun CheckView() {
        val values = FloatArray(9)
        matrix.getValues(values)
        if (mode == ZOOM) {
            if (values[Matrix.MSCALE_X] < minScaleR) {
                matrix.setScale(minScaleR, minScaleR)
            }
            if (values[Matrix.MSCALE_X] > MAX_SCALE) {
                matrix.set(savedMatrix)
            }
        }
        center()
    }

    private fun center() {
        center(true, true)
    }

    /**
     * Maps the bitmap bounds through the matrix, then translates so that an image smaller than the
     * screen is centred and a larger one leaves no gap at its near edge. For example, a 500 px
     * wide mapped image at left 100 on a 1080 px screen gets deltaX = (1080 - 500) / 2 - 100 =
     * 190.
     */
    protected fun center(horizontal: Boolean, vertical: Boolean) {
        val m = Matrix()
        m.set(matrix)
        val imageRect = RectF(
            0f,
            0f,
            bitmap.width.toFloat(),
            bitmap.height.toFloat()
        )
        m.mapRect(imageRect)
        val height = imageRect.height()
        val width = imageRect.width()
        var deltaX = 0f
        var deltaY = 0f
        if (vertical) {
            val screenHeight = dm.heightPixels.toFloat()
            if (height < screenHeight) {
                deltaY = (screenHeight - height) / 2 - imageRect.top
            } else if (imageRect.top > 0) {
                deltaY = -imageRect.top
            } else if (imageRect.bottom < screenHeight) {
                deltaY = imgbig.height - imageRect.bottom
            }
        }
        if (horizontal) {
            val screenWidth = dm.widthPixels.toFloat()
            if (width < screenWidth) {
                deltaX = (screenWidth - width) / 2 - imageRect.left
            } else if (imageRect.left > 0) {
                deltaX = -imageRect.left
            } else if (imageRect.right < screenWidth) {
                deltaX = screenWidth - imageRect.right
            }
        }
        matrix.postTranslate(deltaX, deltaY)
    }

    /**
     * Stretches bm to exactly newWidth x newHeight without keeping its aspect ratio, then recycles
     * bm, so callers must not use the source bitmap afterwards.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)
        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        bm.recycle()
        return resizedBitmap
    }

    /**
     * Screen metrics, filled in check. minZoom, center and the resizer read them, so check must
     * run before any touch handling.
     */
    lateinit var dm: DisplayMetrics

    lateinit var animblink: Animation
    /**
     * Distance between the first two pointers. For points (0, 0) and (30, 40) it returns 50. It is
     * called only when a second pointer is down.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Stores the average of the first two pointers into point. Fingers at (0, 0) and (100, 40)
     * give (50, 20).
     */
    private fun midPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point[x / 2] = y / 2
    }

    private fun dumpEvent(event: MotionEvent) {
        // Walks the event like a debug dump; nothing is reported
        val names = arrayOf(
            "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
            "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
        )
        val actionCode = event.action and MotionEvent.ACTION_MASK
        names[actionCode]
        for (i in 0 until event.pointerCount) {
            event.getPointerId(i)
            event.getX(i)
            event.getY(i)
        }
    }


    /**
     * Handler for the send button. A blank box is cleared and the record button comes back; any
     * other text starts sendmessage.
     */
    fun sendmsg(v: View) {
        val toto = sendchat0.text.toString().trim { it <= ' ' }
        if (toto.isEmpty()) {
            sendchat0.setText(null)
            sendb.isEnabled = false
            sendb.visibility = View.GONE
            recordb.isEnabled = true
            recordb.visibility = View.VISIBLE
        } else {
            sendmessage().execute(toto)
        }
    }

    /**
     * Posts one text with the app's version info and retries up to three times, a second apart,
     * while the result code is not one of the listed codes and activityStopped stays true.
     * onPreExecute sets activityStopped so the loop can run and so reloadprivate ignores its
     * results meanwhile. onResume clears it, which ends the retries early.
     */
    inner class sendmessage : AsyncTask<String?, Void?, Int>() {
        val activity: ChatPrivateActivity get() = this@ChatPrivateActivity
        override fun onPreExecute() {
            progressBar1.visibility = ProgressBar.VISIBLE
            activityStopped = true
        }

        override fun doInBackground(vararg params: String?): Int {
            userFunction = UserFunctions()
            var er = 5
            var appVersion = ""
            var androidVersion = ""
            var counter = 0
            var retry = true
            var p: PackageInfo? = null
            try {
                // versionName and versionCode go to the server as appVersion and androidVersion.
                // If the package lookup fails, both are empty strings.
                p = packageManager.getPackageInfo(packageName, 0)
            } catch (e1: PackageManager.NameNotFoundException) {
                // version strings stay empty
            }
            if (p != null) {
                appVersion = p.versionName
                androidVersion = "" + p.versionCode
            }
            // 987 is a code made here, not by the server. onPostExecute handles it by showing
            // acceptterms.
            if (!termsaccepted) {
                er = 987
            } else {
                // Example: a server that keeps answering 2 gets three tries, about three seconds
                // in all, and the task then returns 2, which shows the not-sent banner.
                while (retry && activityStopped && counter < 3) {
                    synchronized(this) {
                        val messso = userFunction.sendmessage(
                            "$getlangue", iduser, hisid, uid,
                            params[0], appVersion, androidVersion
                        )
                        try {
                            // A reply without er throws a JSONException, which is caught below. er
                            // then keeps its previous value, which is 5 on the first try.
                            if (messso.getString("er") != null) {
                                er = messso.getString("er").toInt()
                                if (er == 0 || er == 1 || er == 222 || er == 101
                                    || er == 888 || er == 666 || er == 777 || er == 333
                                    || er == 111 || er == 444 || er == 555
                                ) {
                                    limitedmessage = messso.getString("m")
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Any of these codes ends the loop, even if it is not a success code; the
                        // others wait a second and try again.
                        if (er == 0 || er == 1 || er == 222 || er == 101 || er == 888
                            || er == 666 || er == 777 || er == 333 || er == 111
                            || er == 444 || er == 555
                        ) {
                            activityStopped = false
                            retry = false
                        } else {
                            SystemClock.sleep(1000)
                        }
                        counter++
                    }
                }
                // The flag is cleared after the loop, so reloadprivate results apply again.
                if (counter > 0) activityStopped = false
            }

            return er
        }

        /**
         * The result code picks the outcome. 0 pushes the text over the socket and reloads. 222,
         * 777, 666 or 101, and 444, 888, 333 or 555 each show limitedmessage in their own dialog.
         * Any other code above 100 shows it with OK, and the rest show the not-sent banner. Every
         * path except the terms one hides the progress bar, reopens a lost socket and brings the
         * record button back.
         */
        override fun onPostExecute(resu: Int) {
            if (resu == 987 || !termsaccepted) {
                progressBar1.visibility = ProgressBar.INVISIBLE
                acceptterms()
            } else {
                if (resu == 0) {
                    relnotsent.visibility = View.GONE
                    notsent.text = ""
                    // The text pushed over the socket is read from the box at this point, not
                    // taken from the value passed to the task.
                    val s = sendchat0.getText().toString().trim({ it <= ' ' })
                    if (isConnected) {
                        val messageso = JSONObject()
                        val innerb1 = JSONObject()
                        try {
                            messageso.put("type", "chat_message")
                            innerb1.put("connectionId", "$websitesocket$hisid")
                            innerb1.put("OtherUserId", hisid)
                            innerb1.put("message", s)
                            messageso.put("data", innerb1)
                            mWebSocket.send(messageso.toString())
                            sendchat0.setText("")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            sendchat0.setText("")
                            mWebSocket.close(closeStatus, "Socket Closed !!")
                        }
                    } else {
                        sendchat0.setText("")
                    }
                    reloadprivate().execute()
                } else if (resu == 222) {
                    val alert222 = AlertDialog.Builder(this@ChatPrivateActivity)
                    alert222.setMessage(limitedmessage)
                    alert222.setPositiveButton(ok) { _, _ ->
                        val intentw = Intent(Intent.ACTION_VIEW, Uri.parse("https://www." + getString(R.string.inURL)))
                        startActivity(intentw)
                    }
                    alert222.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
                    alert222.show()
                } else if (resu == 777) {
                    val alertprofile = AlertDialog.Builder(this@ChatPrivateActivity)
                    alertprofile.setMessage(limitedmessage)
                    alertprofile.setPositiveButton(
                        "Profile"
                    ) { _, _ ->
                        openmyprof().execute()
                    }
                    alertprofile.show()
                } else if (resu == 666 || resu == 101) {
                    val alertfailed = AlertDialog.Builder(this@ChatPrivateActivity)
                    alertfailed.setMessage(limitedmessage)
                    alertfailed.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
                    alertfailed.show()
                } else if (resu == 444 || resu == 888 || resu == 333 || resu == 555) {
                    val alertregister = AlertDialog.Builder(this@ChatPrivateActivity)
                    alertregister.setMessage(limitedmessage)
                    alertregister.setPositiveButton(
                        getString(R.string.inURL)
                    ) { _, _ ->
                        val intentw = Intent(Intent.ACTION_VIEW, Uri.parse("https://www." + getString(R.string.inURL)))
                        startActivity(intentw)
                    }
                    alertregister.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
                    alertregister.show()
                } else if (resu > 100) {
                    val alertfailed = AlertDialog.Builder(this@ChatPrivateActivity)
                    alertfailed.setMessage(limitedmessage)
                    alertfailed.setNegativeButton(ok) { dialog, _ -> dialog.dismiss() }
                    alertfailed.show()
                } else {
                    // Code 1 ends the retries but lands here, and so does the starting value 5
                    // after three tries without a reply code.
                    activityStopped = false
                    relnotsent.visibility = View.VISIBLE
                    notsent.text = notsentt
                }
                progressBar1.visibility = ProgressBar.INVISIBLE
                // A socket that closed while the send was running is reopened here.
                if (!isConnected) {
                    start()
                }
                sendb.isEnabled = false
                sendb.visibility = View.GONE
                recordb.isEnabled = true
                recordb.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Requires accepted terms, then asks for any missing permissions and offers the gallery, a
     * camera photo or a camera video. If the chosen item's permission is still missing, the
     * request is repeated and the dialog stays open.
     */
    fun ShowUpload(v: View) {
        if (!termsaccepted) {
            acceptterms()
        } else {
            checkAndRequestPermissions()
            // Rotation is locked while a media choice is open, because a rotation would recreate
            // the activity. SendMedia.onPostExecute unlocks it, as do cancelling the options and
            // coming back without a file.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            val items = arrayOf<CharSequence>(fromgal, fromcam, getString(R.string.videofile))
            val alertd = AlertDialog.Builder(this).setTitle("Options")
            alertd.setNegativeButton(cancel) { dialog, _ -> dialog.cancel() }
            alertd.setOnCancelListener { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR }
            // The indexes follow items: 0 for the gallery, 1 for a photo, 2 for a video.
            alertd.setSingleChoiceItems(items, -1) { dialog, item ->
                if (item == 0) {
                    if (ContextCompat.checkSelfPermission(
                            this@ChatPrivateActivity,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()
                        // Picks from the shared image collection. The result returns to
                        // onActivityResult under PICK_IMAGE.
                        val intentc = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(
                            Intent.createChooser(
                                intentc,
                                choosepicture
                            ), PICK_IMAGE
                        )
                    }
                } else if (item == 1) {
                    if (ContextCompat.checkSelfPermission(
                            this@ChatPrivateActivity,
                            CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()
                        dispatchTakePictureIntent()
                    }
                } else if (item == 2) {
                    if (ContextCompat.checkSelfPermission(
                            this@ChatPrivateActivity,
                            CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()
                        dispatchTakeVideoIntent()
                    }
                } else if (item == 3) {
                    if (ContextCompat.checkSelfPermission(
                            this@ChatPrivateActivity,
                            CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()

                        dispatchTakePictureIntent()
                    }
                }
            }
            alertd.create().show()
        }
    }

    /**
     * Path of the latest recording. getRecordPath sets it when recording starts, and the send
     * button uploads it.
     */
    private var currentRecordPath: String = ""
    /**
     * Hides the text row, shows the audio box and locks rotation. With microphone permission, it
     * records AMR-NB audio in a 3GPP container to a new cache file and starts TimerRun.
     */
    fun startRecording() {
        sendchat0.visibility = View.GONE
        addimage.visibility = View.GONE
        audiobox.visibility = View.VISIBLE
        cancelrecord.visibility = View.GONE
        sendrecord.visibility = View.GONE
        checkAndRequestPermissions()
        // Locks rotation, because a rotation would recreate the activity in the middle of a
        // recording. The cancel button and SendMedia unlock it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        if (ContextCompat.checkSelfPermission(
                this@ChatPrivateActivity,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            checkAndRequestPermissions()
        } else if (ContextCompat.checkSelfPermission(
                this@ChatPrivateActivity,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            checkAndRequestPermissions()
        } else {
            isrecording = true
            sendb.isEnabled = false
            sendb.visibility = View.GONE
            recordb.isEnabled = true
            recordb.visibility = View.VISIBLE
            recordb.setBackgroundResource(R.drawable.record_icon_stop)
            // Releases any recorder left from an earlier start before a new one is made.
            audioRecorder?.release()
            currentRecordPath = getRecordPath(applicationContext)
            audioRecorder = MediaRecorder()
            audioRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            audioRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            audioRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            audioRecorder?.setOutputFile(currentRecordPath)
            try {
                audioRecorder?.prepare()
                audioRecorder?.start() // Recording is now started
            } catch (e: Exception) {
                // a recorder that fails to prepare or start is let go, and only cancel is offered
                audioRecorder?.release()
                audioRecorder = null
                isrecording = false
                recordb.setBackgroundResource(R.drawable.record_icon)
                cancelrecord.visibility = View.VISIBLE
                return
            }
            timerseconds=0
            TimerRun.start()
        }
    }


    var audiofile: File? = null
    /**
     * Names the file by Unix seconds in the app cache directory, as record<seconds>.AAC.
     */
    fun getRecordPath(context: Context): String {
        return context.cacheDir.absolutePath + "/" + "record" + System.currentTimeMillis() / 1000 + ".AAC"
    }

    private var audioRecorder: MediaRecorder? = null
    /**
     * Does nothing unless a recorder exists. Otherwise it shows cancel and send, stops and
     * releases the recorder, and cancels TimerRun, so onFinish doesn't run.
     */
    fun stopRecording() {
        if (audioRecorder != null) {
            cancelrecord.visibility = View.VISIBLE
            sendrecord.visibility = View.VISIBLE
            isrecording = false
            sendb.isEnabled = false
            sendb.visibility = View.GONE
            recordb.isEnabled = true
            recordb.visibility = View.VISIBLE
            recordb.setBackgroundResource(R.drawable.record_icon)
            audioRecorder?.stop()
            audioRecorder?.release()
            audioRecorder = null
            TimerRun.cancel()
            timertext.text = "Record Finish"
        }
    }

    /**
     * Adds currentRecordPath to the shared audio collection with a fixed title, the time added in
     * seconds, the audio/3gpp type and the file path.
     */
    protected fun sendAudioFile() {

        // Create a ContentValues instance with parameter
        val values = ContentValues(4)
        val current = System.currentTimeMillis()
        val title = "audiobach"

        values.put(MediaStore.Audio.Media.TITLE, title)
        values.put(MediaStore.Audio.Media.DATE_ADDED, (current / 1000).toInt())
        values.put(
            MediaStore.Audio.Media.MIME_TYPE,
            "audio/3gpp"
        ) // Media type
        values.put(
            MediaStore.Audio.Media.DATA,
            currentRecordPath
        ) // File path

        // Uri where media stored
        val baseUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // Insert the values to media store
        contentResolver.insert(baseUri, values)
    }

    var imagePath: String = ""
    /**
     * Creates the target file first, so the camera writes into it through a FileProvider URI.
     * imagePath then holds the path that onActivityResult uploads under CAPTURE_IMAGE.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the one the FileProvider is declared with, or
                // getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "com.valretra.jtaimerais.fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE)
            }
        }
    }

    /**
     * Asks the camera for a clip of at most 10 seconds, at quality 0, which is low quality, with a
     * size cap of 21966080 bytes. The clip's URI comes back in the result intent's data.
     */
    private fun dispatchTakeVideoIntent() {
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (takeVideoIntent.resolveActivity(packageManager) != null) {
            try {
                val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 21966080L)
                startActivityForResult(cameraIntent, CAPTURE_VIDEO)
            } catch (ex: IOException) {
            }
        }
    }

    /**
     * Makes a unique file in the app's own Pictures directory. The name starts with JPEG_ and a
     * timestamp, and createTempFile adds a random part. As a side effect it sets imagePath.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName: String = "JPEG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        imagePath = image.absolutePath
        return image
    }


    /**
     * PICK_IMAGE turns the gallery URI into a file path through the DATA column and uploads it.
     * CAPTURE_IMAGE uploads the file made before launch. CAPTURE_VIDEO passes the returned URI to
     * URIPath().getPath and uploads only a result that is not null.
     */
    @SuppressLint("Recycle")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        imageReturnedIntent: Intent?
    ) {
        // A cancelled pick or capture sends nothing and unlocks the rotation.
        if (resultCode == RESULT_CANCELED) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            return
        }
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            if (imageReturnedIntent != null) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    checkAndRequestPermissions()
                } else {
                    val selectedImage: Uri? = imageReturnedIntent.data
                    val filePath = arrayOf(MediaStore.Images.Media.DATA)
                    // The DATA column gives a file system path, which uploadFile needs because it
                    // opens a File.
                    val c: Cursor = contentResolver.query(
                        selectedImage!!, filePath,
                        null, null, null
                    )!!
                    c.moveToFirst()
                    val columnIndex = c.getColumnIndex(filePath[0])
                    imagePath = c.getString(columnIndex)
                    c.close()
                    SendMedia().execute(imagePath, "image")
                }
            }
        } else if (requestCode == CAPTURE_IMAGE) {
            SendMedia().execute(imagePath, "image")
        } else if (requestCode == CAPTURE_VIDEO) {
            if (imageReturnedIntent?.data != null) {
                val realPath =
                    URIPath().getPath(this, imageReturnedIntent.data!!)

                if (realPath != null) {
                    SendMedia().execute(
                        realPath,
                        "video"
                    )
                }
            }
        } else {
            super.onActivityResult(
                requestCode,
                resultCode,
                imageReturnedIntent
            )
        }
    }

    /**
     * Collects each listed permission that is not yet granted and requests them all in one dialog
     * under REQUEST_ID_MULTIPLE_PERMISSIONS. It returns true only when none is missing. The
     * callers here ignore the result and check the single permission they need.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val camerapermission = ContextCompat.checkSelfPermission(this, CAMERA)
        val recording = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )
        val writestorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val readstorage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(CAMERA)
        }
        if (recording != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO)
        }
        if (readstorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (recording != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO)
        }
        if (writestorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (fine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (coarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                REQUEST_ID_MULTIPLE_PERMISSIONS
            )
            return false
        }
        return true
    }

    /**
     * Last HTTP status code of uploadFile, as text. It is returned when the reply body is empty or
     * can't be read.
     */
    var ResponseUpload = ""

    /**
     * Posts the file as a single multipart/form-data part named imageFile, with the filename
     * iduser_hisid_getlangue_millis plus .mp3, .mp4 or .jpg depending on filetype. It returns the
     * first line of the reply body. A missing file returns "0". It blocks, so SendMedia calls it
     * from doInBackground.
     */
    fun uploadFile(sourceFileUri: String, filetype: String): String {
        var fileInputStream: FileInputStream? = null
        var bytesRead: Int
        var urlConnection: HttpURLConnection? = null
        val lineEnd = "\r\n"
        val twoHyphens = "--"
        // Each part opens with two hyphens, the boundary and CRLF. The body ends with the boundary
        // between two pairs of hyphens.
        val boundary = "*****"
        val maxBufferSize = 1024 * 1024
        val sourceFile = File(sourceFileUri)
        return if (!sourceFile.isFile) {
            runOnUiThread { }
            "0"
        } else {
            try {
                // open a URL connection to the Servlet
                fileInputStream = FileInputStream(sourceFile)
                val url = URL(upLoadServerUri)

                // Open a HTTP connection to the URL
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.doInput = true // Allow Inputs
                urlConnection.doOutput = true // Allow Outputs
                urlConnection.useCaches = false // Don't use a Cached Copy
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Connection", "Keep-Alive")
                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data")
                urlConnection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data;boundary=$boundary"
                )
                urlConnection.setRequestProperty("imageFile", sourceFileUri)
                val dos = DataOutputStream(urlConnection.outputStream)
                dos.writeBytes(twoHyphens + boundary + lineEnd)

                val millis = System.currentTimeMillis()
                if (filetype == "audio") {
                    dos.writeBytes(
                        "Content-Disposition: form-data; name=\"imageFile\";filename=\""
                                + iduser + "_" + hisid + "_" + getlangue + "_" + millis + ".mp3\"" + lineEnd
                    )
                } else if (filetype == "video") {
                    dos.writeBytes(
                        "Content-Disposition: form-data; name=\"imageFile\";filename=\""
                                + iduser + "_" + hisid + "_" + getlangue + "_" + millis + ".mp4\"" + lineEnd
                    )
                } else {
                    dos.writeBytes(
                        "Content-Disposition: form-data; name=\"imageFile\";filename=\""
                                + iduser + "_" + hisid + "_" + getlangue + "_" + millis + ".jpg\"" + lineEnd
                    )
                }
                dos.writeBytes(lineEnd)

                // create a buffer of maximum size
                var bytesAvailable = fileInputStream.available()
                // The buffer is sized from available(), capped at 1 MiB. A 300 KB file is read and
                // written in one pass. A 3 MiB file takes repeated reads of up to 1 MiB, until
                // available() is 0 and a zero-length read ends the loop.
                var bufferSize = Math.min(bytesAvailable, maxBufferSize)
                val buffer = ByteArray(bufferSize)

                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead)
                    bytesAvailable = fileInputStream.available()
                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                }

                // send multipart form data necesssary after file data...
                dos.writeBytes(lineEnd)
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                // Responses from the server (code and message)
                urlConnection.responseMessage
                // Reading the response code makes the connection send the request and wait for the
                // server's reply.
                serverResponseCode = urlConnection.responseCode
                ResponseUpload = "" + urlConnection.responseCode
                // close the streams //
                fileInputStream.close()
                dos.flush()
                dos.close()

                // Responses from the server (code and message)
                try {
                    val streamReader = InputStreamReader(
                        urlConnection.inputStream
                    )
                    val reader = BufferedReader(streamReader)
                    val jsonTV = reader.readLine()
                    reader.close()
                    urlConnection.disconnect()
                    if (jsonTV != null) {
                        return jsonTV
                    }
                } catch (e: IOException) {
                    // fall back to the response code
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(
                            this@ChatPrivateActivity,
                            "MalformedURLException",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(
                            this@ChatPrivateActivity,
                            "Got Exception : see logcat ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            }
            // On any failure the current ResponseUpload is returned. That is the status code if it
            // was read, or whatever an earlier call left.
            ResponseUpload
        }
    }

    /**
     * Shows a progress dialog that can't be cancelled, uploads params[0] as type params[1] off the
     * UI thread and returns [reply, type]. Reply "1" pings the partner over the socket and
     * reloads. "2", "3" and "4" show fixed messages, and any other reply, such as an HTTP code, is
     * shown as it is. Rotation is unlocked at the end in every case.
     */
    inner class SendMedia : AsyncTask<String?, Void?, ArrayList<String?>>() {
        /**
         * The dialog is created when the task is constructed, so SendMedia must be built on the UI
         * thread while the activity is alive.
         */
        private val dialog: ProgressDialog = ProgressDialog(this@ChatPrivateActivity)
        override fun onPreExecute() {
            dialog.setMessage(pleasewaitc)
            dialog.setCancelable(false)
            dialog.show()
        }

        override fun doInBackground(vararg params: String?): ArrayList<String?> {
            val response = ArrayList<String?>()
            response.add(0, uploadFile(params[0]!!, params[1]!!))
            response.add(1, params[1])
            return response
        }

        override fun onPostExecute(resu: ArrayList<String?>) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            if (resu[0] == "1") {
                val messages = JSONObject()
                val innerb = JSONObject()
                try {
                    messages.put("type", "chat_message")
                    innerb.put("connectionId", "$websitesocket$hisid")
                    innerb.put("OtherUserId", hisid)
                    innerb.put("message", "*gp*")
                    messages.put("data", innerb)
                    mWebSocket.send(messages.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mWebSocket.close(closeStatus, "Socket Closed !!")
                }
                reloadprivate().execute()
            } else if (resu[0] == "3") {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(imageerror)
                alert.setNegativeButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.create()
                alert.show()
            } else if (resu[0] == "2") {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(imagenotauthorized)
                alert.setNegativeButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.create()
                alert.show()
            } else if (resu[0] == "4") {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(exception)
                alert.setNegativeButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.create()
                alert.show()
            } else {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(resu[0])
                alert.setNegativeButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.create()
                alert.show()
            }
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * Reloads the whole chat with finalid and sommelu passed as 0, and replaces menuItems and the
     * adapter. reloadprivate runs it when a row's lu value changes from 0 to 1. It reopens the
     * socket first if the socket is down. It relies on userFunction having been set by an earlier
     * task.
     */
    inner class refreshupdate :
        AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>>() {
        val activity: ChatPrivateActivity get() = this@ChatPrivateActivity
        override fun onPreExecute() {
            progressBar1.visibility = ProgressBar.INVISIBLE
            internet.setImageResource(R.drawable.connected)
            if (!isConnected) {
                start()
            }
        }

        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String, String>> {
            return userFunction.getChatPrivate3(
                getlangue,
                iduser,
                uid,
                photo,
                ulotr,
                hisid,
                0,
                limit,
                0
            )
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>) {
            menuItems = contactList
            adapter = PrivateAdapter(
                this@ChatPrivateActivity,
                contactList, iduser, getlangue
            )
            lv.adapter = adapter
            lv.isLongClickable = true
            lv.isClickable = true
            lv.onItemLongClickListener = RefreshUpdateLongClickListener(this)
            lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                actualpos = position
                check(position)
            }
        }
    }

    /**
     * Calls getChatPrivate3 with finalid and sommelu. On the UI thread, unless activityStopped is
     * set, it merges the reply according to the status in row 0. er 789 compares sl with sommelu.
     * er 0 with a larger finalid appends the new rows. er 0 and er 3 show the connected icon, and
     * any other code except 789 shows the progress bar and the disconnected icon.
     */
    inner class reloadprivate :
        AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>>() {
        val activity: ChatPrivateActivity get() = this@ChatPrivateActivity
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String, String>> {
            userFunction = UserFunctions()
            return userFunction.getChatPrivate3(
                getlangue, iduser, uid, photo, ulotr, hisid,
                finalid,
                limit, sommelu
            )
        }

        override fun onPostExecute(result: ArrayList<HashMap<String, String>>) {
            // Skipped while a send is retrying or the activity is paused, so the list isn't
            // rebound in the middle of either.
            if (!activityStopped) {
                val resu = result[0]
                val balise = resu["er"]
                if (menuItems.size > 20) {
                    val i = menuItems.size - 20
                    for (j in 0 until i) {
                        menuItems.removeAt(0)
                    }
                }
                // When sl is above sommelu, the first l rows of both lists are compared pair by
                // pair. Each row whose lu changed from 0 to 1 starts its own refreshupdate.
                // Otherwise sommelu is set to sl. For example, with sommelu 4, sl 6 and l 3, rows
                // 0 to 2 are compared.
                if (balise!!.toInt() == 789) {
                    var value = resu.getValue("sl")
                    if (value.toInt() > sommelu) {
                        value = resu.getValue("l")
                        val nb = value.toInt()
                        val last = IntArray(nb)
                        val laston = IntArray(nb)

                        for (i in 0 until nb) {
                            value = menuItems[i].getValue("lu")
                            last[i] = value.toInt()
                            value = result[i].getValue("lu")
                            laston[i] = value.toInt()
                            if (last[i] == 0 && laston[i] == 1) {
                                refreshupdate().execute()
                            }
                        }
                    } else {
                        value = resu.getValue("sl")
                        sommelu = value.toInt()
                    }
                }
                if (balise.toInt() != 3) {
                    if (balise.toInt() == 0) {
                        var value = resu.getValue("finalid")
                        if (value.toInt() > finalid) {
                            // Every returned row is appended, row 0 included. A row is dropped
                            // from the front before each add while the list has more than 20. With
                            // 20 rows and 3 new ones, the first add makes 21, and each later add
                            // drops one first, ending at 21.
                            for (i in result.indices) {
                                if (menuItems.size > 20) {
                                    menuItems.removeAt(0)
                                }
                                val map = result[i]
                                menuItems.add(map)
                            }
                            // A leading row without a sender key is removed, so the list doesn't
                            // start with one.
                            if (menuItems.size > 1) {
                                if (menuItems[0]["sender"] == null) {
                                    menuItems.removeAt(0)
                                }
                            }
                            value = resu.getValue("finalid")
                            finalid = value.toInt()
                            adapter = PrivateAdapter(
                                this@ChatPrivateActivity, menuItems, iduser, getlangue
                            )
                            lv.adapter = adapter
                            lv.isLongClickable = true
                            lv.isClickable = true
                            lv.onItemLongClickListener = ReloadprivateOnItemLongClickListener(this)
                            lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                actualpos = position
                                check(position)
                            }
                        }
                        progressBar1.visibility = ProgressBar.INVISIBLE
                        internet.setImageResource(R.drawable.connected)
                    } else if (balise.toInt() != 789) {
                        progressBar1.visibility = ProgressBar.VISIBLE
                        internet.setImageResource(R.drawable.notconnected)
                    }
                } else {
                    progressBar1.visibility = ProgressBar.INVISIBLE
                    internet.setImageResource(R.drawable.connected)
                }
            }
        }
    }

    /**
     * Deletes the message whose id is params[0]. On result 1 it replaces the text at actualpos
     * with the deleted-message string, both in menuItems and in the row view, and hides the row's
     * sent image. Any other result picks an alert: 2, 3 and 500 share the exception text, 0 gets
     * deleteothers, 600 the network message and the rest the server message.
     */
    inner class DelMessage : AsyncTask<String?, Void?, Int>() {
        private lateinit var progDailog: ProgressDialog
        override fun onPreExecute() {
            progDailog = ProgressDialog.show(
                this@ChatPrivateActivity, pleasewaitt,
                pleasewaitc, true
            )
        }

        override fun doInBackground(vararg params: String?): Int {
            userFunction = UserFunctions()
            return userFunction.DelMessage(uid, iduser, params[0])
        }

        override fun onPostExecute(truc: Int) {
            progDailog.dismiss()
            if (truc == 1) {
                menuItems[actualpos]["message"] = deletethismess
                val firstVisiblePosition = lv.firstVisiblePosition
                val lastVisiblePosition = firstVisiblePosition + lv.childCount - 1
                val pos = actualpos
                if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
                    val v = lv.getChildAt(pos - firstVisiblePosition)
                    val message = v.findViewById<TextView>(R.id.messagec)
                    val sentimg = v.findViewById<ImageView>(R.id.sentimg)
                    message.text = deletethismess
                    sentimg.visibility = View.GONE
                } else {
                    val vl = lv.adapter.getView(actualpos, null, lv)
                    val message = vl.findViewById<TextView>(R.id.messagec)
                    val sentimg = vl.findViewById<ImageView>(R.id.sentimg)
                    message.text = deletethismess
                    sentimg.visibility = View.GONE
                }
            } else {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setIcon(R.drawable.helpassistance)
                if (truc == 2 || truc == 3) {
                    alert.setMessage(exception)
                } else if (truc == 0) {
                    alert.setMessage(deleteothers)
                } else if (truc == 500) {
                    alert.setMessage(exception)
                } else if (truc == 600) {
                    alert.setMessage(internetpb)
                } else {
                    alert.setMessage(serverpb)
                }
                alert.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.show()
            }
        }
    }

    /**
     * Started from the Profile button of the 777 dialog. It fetches the user's own profile up to
     * userFunction.aessayer times, a second apart, and stops at er 0. On er 0 it opens MyProfile
     * with the returned fields. 100, 500 and 50 each pick an alert, and any other code shows the
     * network message.
     */
    inner class openmyprof : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String, String>>? {
            userFunction = UserFunctions()
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null
                var i = 0
                while (i < userFunction.aessayer) {
                    contactList = userFunction.getInfoMyProfile(getlangue, uid, iduser)
                    val balise = contactList!![0].getValue("er")
                    val flag = balise.toInt()
                    if (flag == 0) {
                        break
                    }
                    i++
                    SystemClock.sleep(1000)
                }
                return contactList
            }
        }

        override fun onPostExecute(contactList: ArrayList<HashMap<String, String>>?) {
            val map = contactList!![0]
            val balise = map.getValue("er")
            if (balise.toInt() == 0) {
                val intent = Intent(applicationContext, MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("email", map["email"])
                intent.putExtra("photo", map["photo"])
                intent.putExtra("livingin", map["livingin"])
                intent.putExtra("livinginc", map["livinginc"])
                intent.putExtra("job", map["job"])
                intent.putExtra("lookingfor", map["lookingfor"])
                intent.putExtra("actualrel", map["actualrel"])
                intent.putExtra("annonce", map["annonce"])
                intent.putExtra("registered", map["registered"])
                intent.putExtra("yeux", map["yeux"])
                intent.putExtra("cheuveux", map["cheuveux"])
                intent.putExtra("physique", map["physique"])
                intent.putExtra("demenage", map["demenage"])
                intent.putExtra("fumeur", map["fumeur"])
                intent.putExtra("aenfants", map["aenfants"])
                intent.putExtra("veuenfants", map["veuenfants"])
                intent.putExtra("religion", map["religion"])
                intent.putExtra("country", map["country"])
                intent.putExtra("age1", map["age1"])
                intent.putExtra("rating", map["rating"])
                intent.putExtra("getlangue", getlangue)
                startActivity(intent)
                progressBar1.visibility = ProgressBar.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                if (balise.toInt() == 100) {
                    alert.setMessage(dataerror)
                } else if (balise.toInt() == 500) {
                    alert.setMessage(exception)
                } else if (balise.toInt() == 50) {
                    alert.setMessage(serverpb)
                } else {
                    alert.setMessage(internetpb)
                }
                alert.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
                alert.create()
                alert.show()
                progressBar1.visibility = ProgressBar.INVISIBLE
            }
        }
    }

    /**
     * Fetches the partner profile up to three times, a second apart, and stops at er 0 or as soon
     * as activityStopped is set. If the task is stopped before the first try, the list stays null
     * and only the progress bar is hidden. er 0 opens Profile with the returned fields, 600 shows
     * the network message, and any other code shows the data error.
     */
    private inner class openprofile : AsyncTask<String?, Void?, ArrayList<HashMap<String, String>>?>() {
        override fun onPreExecute() {
            progressBar1.visibility = ProgressBar.VISIBLE
        }

        override fun doInBackground(vararg params: String?): ArrayList<HashMap<String, String>>? {
            userFunction = UserFunctions()
            synchronized(this) {
                var contactList: ArrayList<HashMap<String, String>>? = null
                var i = 0
                while (i < 3) {
                    if (activityStopped) {
                        break
                    } else {
                        contactList = userFunction.getInfoProfile(
                            getlangue, uid, iduser, params[0],
                            params[1], params[2]
                        )
                        val balise = contactList!![0].getValue("er")
                        if (balise.toInt() == 0) {
                            break
                        }
                        i++
                        SystemClock.sleep(1000)
                    }
                }
                return contactList
            }
        }

        override fun onPostExecute(
            contactList: ArrayList<HashMap<String, String>>?
        ) {
            if (contactList == null) {
                progressBar1.visibility = ProgressBar.INVISIBLE
                return
            }
            val map = contactList[0]
            val balise = map.getValue("er")
            if (balise.toInt() == 0) {
                val intent = Intent(applicationContext, Profile::class.java)
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("ilotr", map["ilotr"])
                intent.putExtra("ulotr", map["ulotr"])
                intent.putExtra("photo", map["photo"])
                intent.putExtra("job", map["job"])
                intent.putExtra("lookingfor", map["lookingfor"])
                intent.putExtra("actualrel", map["actualrel"])
                intent.putExtra("annonce", map["annonce"])
                intent.putExtra("annonce2", map["annonce2"])
                intent.putExtra("registered", map["registered"])
                intent.putExtra("yeux", map["yeux"])
                intent.putExtra("cheuveux", map["cheuveux"])
                intent.putExtra("physique", map["physique"])
                intent.putExtra("demenage", map["demenage"])
                intent.putExtra("fumeur", map["fumeur"])
                intent.putExtra("aenfants", map["aenfants"])
                intent.putExtra("veuenfants", map["veuenfants"])
                intent.putExtra("religion", map["religion"])
                intent.putExtra("country", map["country"])
                intent.putExtra("age1", map["age1"])
                intent.putExtra("rating", map["rating"])
                intent.putExtra("lastseen", map["lastseen"])
                intent.putExtra("indice", map["indice"])
                intent.putExtra("indicet", map["indicet"])
                intent.putExtra("astro", map["astro"])
                startActivity(intent)
                progressBar1.visibility = ProgressBar.INVISIBLE
            } else if (balise.toInt() == 600) {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(internetpb)
                alert.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.show()
                progressBar1.visibility = ProgressBar.INVISIBLE
            } else {
                val alert = AlertDialog.Builder(this@ChatPrivateActivity)
                alert.setMessage(dataerror)
                alert.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                alert.show()
                progressBar1.visibility = ProgressBar.INVISIBLE
            }
        }
    }

    /**
     * Callbacks arrive on an OkHttp thread, not the UI thread, so view changes inside them go
     * through runOnUiThread.
     */
    inner class EchoWebSocketListener : WebSocketListener() {
        val activity: ChatPrivateActivity get() = this@ChatPrivateActivity
        /**
         * Sends a login message with device flags once the socket opens. isConnected stays false
         * until the server replies with a connectionId.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val messageso = JSONObject()
            val innerb = JSONObject()
            try {
                messageso.put("type", "login")
                innerb.put("hasAudioDevice", true)
                innerb.put("hasVideoDevice", true)
                innerb.put("a", 1)
                messageso.put("data", innerb)
                mWebSocket.send(messageso.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                mWebSocket.close(closeStatus, "Socket Closed !!")
            }
        }

        /**
         * Handles only connectionId and chat_message types whose data is a non-empty object. A
         * chat_message counts only when its connectionId equals websitesocket + hisid, so traffic
         * for other chats is ignored. The typing markers toggle the blinking indicator. Any other
         * text, such as the ping sent after an upload, starts reloadprivate.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val json = JSONObject(text)
                val data = json.getString("type")
                val innerb = JSONObject()
                if (json.has("data")) {
                    // An empty data array comes through as the string "[]" and is skipped, because
                    // getJSONObject would throw on it.
                    if (json.getString("data") != "[]") {
                        val innerj = json.getJSONObject("data")
                        if (data == "connectionId") {
                            // From here on, typing markers and sent-message pings go out over the
                            // socket.
                            connectionId = innerj.getString("connectionId")
                            isConnected = true
                        } else if (data == "chat_message") {
                            val messagew = innerj.getString("message")
                            val conn = innerj.getString("connectionId")
                            if (conn == websitesocket + hisid) {
                                if (messagew == "*it*") {
                                    // the other user is typing
                                    runOnUiThread {
                                        iswriting.visibility = View.VISIBLE
                                        iswriting.startAnimation(animblink)
                                    }
                                } else if (messagew == "*st*") {
                                    // the other user stopped typing
                                    runOnUiThread {
                                        iswriting.clearAnimation()
                                        iswriting.visibility = View.INVISIBLE
                                    }
                                } else {
                                    reloadprivate().execute()
                                }
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                webSocket.close(closeStatus, "Socket Closed !!")
            }
        }

        /**
         * Each end state clears both flags, so the next onResume, or a send that finds the socket
         * down, opens a new one through start.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            isConnected = false
            firstStart = false
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            isConnected = false
            firstStart = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            isConnected = false
            firstStart = false
        }
    }

    /**
     * Clears activityStopped, so reloadprivate results apply again, and reopens the socket if none
     * is active. On first launch onCreate has already set firstStart, so no second socket opens.
     */
    override fun onResume() {
        super.onResume()
        activityStopped = false
        if (!firstStart) {
            firstStart = true
            start()
        }
    }

    /**
     * Closes the socket and frees the recorder and the audio player, so neither keeps running
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mWebSocket.close(
            closeStatus,
            "Socket Closed !!"
        )
        if (isrecording) {
            stopRecording()
        }
        if (mediaPlayer != null) {
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        isPlaying = false
        mediaController?.hide()
        isPlayingv = false

    }

    /**
     * Sets activityStopped, which ends openprofile's retries and makes reloadprivate ignore
     * results, then closes the socket. The close callbacks clear firstStart, so onResume
     * reconnects. Recording and audio playback are also stopped.
     */
    override fun onPause() {
        super.onPause()
        activityStopped = true
        mWebSocket.close(
            closeStatus,
            "Socket Closed !!"
        )
        if (isrecording) {
            stopRecording()
        }
        if (mediaPlayer != null) {
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        isPlaying = false
        mediaController?.hide()
        isPlayingv = false

    }

    /**
     * These values belong to the process, not to one activity. Values from the intent stay after
     * the activity ends and are what any task still running reads.
     */
    companion object {
        var imageLoader: ImageLoader? = null
        private const val MAX_ZOOM = 1.toFloat()
        private const val MIN_ZOOM = 1.toFloat()

        /**
         * photo chooses between the bundled avatars and the partner's thumbnail. ulotr is the
         * partner title shown in the header and sent to the profile and reload calls.
         */
        private var photo: String? = null
        private var ulotr: String? = null

        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
        /**
         * Partner id. It is part of every chat_message connectionId, the thumbnail URL and each
         * server call.
         */
        var hisid: String? = null
        var iduser: String? = null
        private const val CAPTURE_VIDEO = 3
        private const val CAPTURE_IMAGE = 2
        var uid: String? = null
        private const val PICK_IMAGE = 1
        private const val downloadUrl = "https://www.chatapp.example/users/thumbs/"
        private const val upLoadServerUri = "https://www.chatapp.example/Android/uploadimagechat.php"
        var username: String? = null

        /**
         * Marked volatile because sendmessage and openprofile read it in background loops while
         * the UI thread sets it in onPause, onResume and the task callbacks.
         */
        @Volatile
        var activityStopped = false
        /**
         * finalid and sommelu are seeded from the intent's row 0 and updated by reloadprivate.
         * limit is reset to 0 in onCreate and passed unchanged to both reload tasks.
         */
        private var finalid = 0
        private var limit = 0
        private var sommelu = 0
        var getlangue: String? = null

        // The 3 states (events) which the user is trying to perform

        const val NONE = 0
        const val DRAG = 1
        const val ZOOM = 2
        /**
         * Scales the image to fit inside maxWidth x maxHeight with its aspect ratio kept; small
         * images are enlarged. A 2000x1000 image into 1080x1920 has a ratio of 2.0 against 0.5625,
         * so it becomes 1080x540. A 1000x2000 image becomes 960x1920. A bound of zero or less
         * returns the image unchanged.
         */
        private fun BitmapResizer(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            var image: Bitmap = image
            if (maxHeight > 0 && maxWidth > 0) {
                val width = image.width
                val height = image.height
                val ratioBitmap = width.toFloat() / height.toFloat()
                val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()
                var finalWidth = maxWidth
                var finalHeight = maxHeight
                if (ratioMax > ratioBitmap) {
                    finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
                }
                image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
                return image
            } else {
                return image
            }
        }
        /**
         * Upper bound on the matrix scale. CheckView compares the MSCALE_X value against it during
         * a pinch.
         */
        const val MAX_SCALE = 4.0f
    }
}
