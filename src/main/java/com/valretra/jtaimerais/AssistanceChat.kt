/*
 * Runs a chat screen with one contact. onCreate reads the conversation and identifiers from the
 * launching Intent, applies the chosen language and fills the header and message list. After that,
 * a Handler-posted runnable polls the server through reloadprivate, every 500 ms when getNotif
 * reported push on and every 10 s otherwise. Text goes out through sendmessage, which halts
 * polling, tries up to three times and restarts it. Images go through ShowUpload, the gallery or
 * camera, onActivityResult and SendMedia, which posts a multipart upload via uploadFile. The
 * message list, finalid and sommelu are shared by these tasks, and the companion fields are shared
 * by every instance of the activity.
 */
package com.valretra.jtaimerais

import android.Manifest
import android.app.AlertDialog
import android.app.ListActivity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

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

import library.UserFunctions

import org.json.JSONException

/**
 * Each AsyncTask below is an inner class, so its callbacks read and write this activity's fields
 * directly. Their onPostExecute methods run on the main thread, while doInBackground runs on a
 * worker thread.
 */
class AssistanceChat : ListActivity() {
    var imgbig: ImageView? = null
    var layoutload: RelativeLayout? = null
    var lv: ListView? = null
    var relnotsent: RelativeLayout? = null
    var internet: ImageView? = null
    var flag: ImageView? = null
    var copybutton: ImageButton? = null
    var trashbutton: ImageButton? = null
    var block: ImageView? = null
    var progressBar1: ProgressBar? = null
    var notsent: TextView? = null
    var imgchat: ImageView? = null
    var more: ImageButton? = null
    /**
     * Created with no-arg Handler, so it uses the looper of the thread constructing the activity.
     * Every postDelayed and removeCallbacks of runnable goes through this one instance, which is
     * what lets removeCallbacks cancel an earlier post.
     */
    private val handler = Handler()
    /**
     * Set in onPause and cleared in onResume. sendmessage.onPostExecute checks it so that polling
     * is not rescheduled while the screen is paused.
     */
    private var paused = false
    var sendchat0: EditText? = null
    /**
     * Backs the list adapter, with one map per message. Element 0 also carries status keys ("er",
     * "finalid", "sl", "age", "li") that onCreate and reloadprivate read before trimming or
     * appending.
     */
    var menuItems: ArrayList<HashMap<String, String>>? = null
    var adapter: PrivateAdapter? = null
    var userFunction: UserFunctions? = null
    private var simpleWaitDialog: ProgressDialog? = null
    /**
     * Filled from the "m" key of a sendassis reply on the worker thread, then shown as the message
     * of the error dialogs in sendmessage.onPostExecute.
     */
    var limitedmessage: String? = null
    /**
     * Holds a filesystem path, not a Uri. createImageFile sets it for camera captures and
     * onActivityResult sets it from the MediaStore DATA column for gallery picks. SendMedia then
     * hands it to uploadFile.
     */
    var imagePath = ""
    /**
     * Last HTTP status seen by uploadFile. Because it is a field, a value from an earlier upload
     * remains here if a later upload throws before reaching the responseCode read.
     */
    var serverResponseCode = 0
    var no: String? = null
    var cancel: String? = null
    var yes: String? = null
    var pleasewaitt: String? = null
    var pleasewaitc: String? = null
    var serverpb: String? = null
    var exception: String? = null
    var internetpb: String? = null
    var ok: String? = null
    var dataerror: String? = null
    var emptyfolder: String? = null
    var moremsgTitle: String? = null
    var moremsgContent: String? = null
    var choosepicture: String? = null
    var fromcam: String? = null
    var fromgal: String? = null
    var imageerror: String? = null
    var imagenotauthorized: String? = null
    var limits: String? = null
    var profilepic: String? = null
    var dontwant: String? = null
    var desactiv: String? = null
    var hedesactiv: String? = null
    var notsentt: String? = null
    var hintsend : String? = null


    /**
     * Endpoint that uploadFile posts the multipart image body to.
     */
    private val upLoadServerUri = "https://www.datingsite.example/Android/uploadimagechat.php"
    /**
     * Request codes passed to startActivityForResult. onActivityResult tells a gallery pick (1)
     * from a camera capture (2) by them.
     */
    private val PICK_IMAGE = 1
    private val CAPTURE_IMAGE = 2

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only on platform levels below ECLAIR_MR1 is the first, non-repeated back key press
        // routed to onBackPressed. The event is still passed on to super afterwards either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1 && keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressed()
        }
        return super.onKeyDown(keyCode, event)
    }

    public override fun onBackPressed() {
        // Adds nothing to the default, which finishes the activity. The more button and
        // older-platform back keys both end up here.
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        menuItems = ArrayList()
        // All identifiers arrive as Intent extras and most are stored in companion fields, so
        // other instances and the tasks below see the same values.
        val extras = intent
        username = extras.getStringExtra("username")
        iduser = extras.getStringExtra("iduser")
        uid = extras.getStringExtra("uid")
        hisid = extras.getStringExtra("idchat")
        photo = extras.getStringExtra("photo")
        ulotr = extras.getStringExtra("titre")
        getlangue = extras.getStringExtra("getlangue")
        val titre = extras.getStringExtra("titre")
        // Unchecked cast of the serialized conversation. If the extra is missing this is null, and
        // the later menuItems!![0] throws.
        menuItems = extras.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>?
        // Get the current language of the device :
        val locale = resources.configuration.locale.toString()
        // The comparison is against the full locale string. For example, a device locale "fr_FR"
        // against getlangue "fr" still differs and triggers the override. The override runs before
        // setContentView and the getString calls below, so layout text and cached strings use
        // getlangue.
        if (locale != getlangue) {
            val config = Configuration()
            val locale2 = Locale(getlangue!!)
            Locale.setDefault(locale2)
            config.locale = locale2
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }
        setContentView(R.layout.chating_list)
        // Companion state outlives an instance, so a previous chat could have left activityStopped
        // set or a higher finalid. Resetting here makes polling start fresh for this contact.
        activityStopped = false
        finalid = 0
        limit = 0
        lv = findViewById<ListView>(android.R.id.list)
        layoutload = findViewById<RelativeLayout>(R.id.layoutload)
        layoutload!!.visibility = View.GONE
        imgbig = findViewById<ImageView>(R.id.imgbig)
        internet = findViewById<ImageView>(R.id.internet)
        progressBar1 = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar1!!.visibility = View.INVISIBLE
        notsent = findViewById<TextView>(R.id.notsent)
        relnotsent = findViewById<RelativeLayout>(R.id.relnotsent)
        relnotsent!!.visibility = View.GONE
        imgchat = findViewById<ImageView>(R.id.imgchat)
        more = findViewById<ImageButton>(R.id.more)
        copybutton = findViewById<ImageButton>(R.id.copybutton)
        trashbutton = findViewById<ImageButton>(R.id.trashbutton)
        block = findViewById<ImageView>(R.id.block)
        copybutton!!.visibility = View.GONE
        trashbutton!!.visibility = View.GONE
        block!!.visibility = View.GONE
        val report = findViewById<Button>(R.id.report)
        report.visibility = View.GONE
        val triggerButton = findViewById<Button>(R.id.recordb)
        findViewById<RelativeLayout>(R.id.audiobox).visibility = View.GONE
        triggerButton.visibility = View.GONE
        setTitle(titre)
        // ImageLoader is a library singleton. It is initialized with a default configuration
        // before any displayImage call.
        imageLoader = ImageLoader.getInstance()
        imageLoader!!.init(ImageLoaderConfiguration.createDefault(applicationContext))
        findViewById<Button>(R.id.addimage).visibility = View.GONE
        // Runs in the background, so ispushon keeps its previous companion value until the reply
        // arrives. The first interval scheduled by onResume can therefore still follow the earlier
        // setting.
        getNotif().execute()
        // photo values "2" and "3" load a local image (ids 1 and 2 pick the bundled drawable);
        // any other value loads the contact's thumbnail by hisid.
        if ("2" == photo || "3" == photo) {
            // Worked mapping: photo "2" gives id 1 and avatar_a, while photo "3" keeps id 2 and
            // avatar_b.
            var id = 2
            if ("2" == photo) {
                id = 1
            }
            imageLoader!!.displayImage(if (id == 1) "drawable://" + R.drawable.avatar_a else "drawable://" + R.drawable.avatar_b, imgchat)
        } else {
            // Stub, empty and error drawables cover loading, a null Uri and a failed download.
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
            val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build()
            imageLoader!!.displayImage(
                "https://www.datingsite.example/users/thumbs/" + hisid + ".jpg",
                imgchat,
                options
            )
        }
        // The strings are read after the locale override, and are kept in fields because the
        // tasks' callbacks show them later.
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
        sendchat0 = findViewById<EditText>(R.id.sendchat)
        sendchat0!!.hint = hintsend
        // Reacts to an Enter key event or the IME Done action. Both branches return false, so the
        // editor's default action handling still runs.
        sendchat0!!.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                var start: CharSequence = sendchat0!!.text.toString()
                // Trim blank characters from both ends
                var startIndex = 0
                // Trims characters up to and including ' ' from both ends, the same rule as
                // String.trim. Trace for "  hi \n": startIndex moves 0→2, endIndex moves 5→3,
                // giving "hi". If the text is all blanks, startIndex passes endIndex and the
                // result is empty. Empty text skips the loop, since endIndex starts at -1.
                var endIndex = start.length - 1
                var startFound = 0
                while (startIndex <= endIndex) {
                    val isBlank: Boolean = start[if (startFound == 0) startIndex else endIndex] <= ' '
                    if (startFound == 0) {
                        if (!isBlank) {
                            startFound = 1
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!isBlank) {
                            break
                        } else {
                            endIndex--
                        }
                    }
                }
                val msg = start.subSequence(startIndex, endIndex + 1).toString()
                if (msg.isNotEmpty() && msg != "\n") {
                    // Only the trimmed text is sent. The field is cleared later, and only when
                    // sendmessage gets result 0.
                    sendmessage().execute(msg)
                } else {
                    // Blank input is discarded instead of sent.
                    sendchat0!!.setText(null)
                }
                return@setOnEditorActionListener false
            } else {
                // Any other editor action also empties the field.
                sendchat0!!.setText(null)
                return@setOnEditorActionListener false
            }
        }
        // internet connection pictures :
        internet!!.setImageResource(R.drawable.connected)
        // For the 1st time to know which data which needed.
        val contact = menuItems!![0]
        val er = contact["er"]
        if (Integer.parseInt(er!!) == 0) {
            finalid = Integer.parseInt(contact["finalid"]!!)
        }
        val age = contact["age"]
        val li = contact["li"]
        val username = findViewById<TextView>(R.id.usernamem)
        val agecountry = findViewById<TextView>(R.id.agecountry)
        username.text = ulotr
        agecountry.text = "$li - $age"
        flag = findViewById<ImageView>(R.id.flag)
        // The flag drawable is looked up by the lowercased "li" value. "do" is replaced by
        // "flag_do" because a resource cannot be named with the Java keyword do.
        var flater = li!!.toLowerCase()
        if ("do" == li.toLowerCase()) {
            flater = "flag_do"
        }
        findViewById<ImageView>(R.id.flag).setImageResource(
            resources.getIdentifier(
                flater,
                "drawable", packageName
            )
        )
        // Read here, before the list is trimmed below.
        val er2 = menuItems!![0]["er"]
        // open profile if click on the avatar
        imgchat!!.setOnClickListener(object : View.OnClickListener {
            // Polling is removed first so it does not run while the profile is loading. The
            // finally block makes the profile request start even if removal throws. onResume
            // reposts the runnable when the user comes back.
            override fun onClick(v: View) {
                try {
                    // Stop the periodic refresh before opening the profile
                    handler.removeCallbacks(runnable)
                } finally {
                    // Retrieve info about the profile who click on his avatar picture to open the profile
                    openprofile().execute(hisid, ulotr, photo)
                }
            }
        })

        // Close this activity
        more!!.setOnClickListener { onBackPressed() }
            // When the header's "er" is 3, no adapter is attached here, so rows cannot be tapped
            // until reloadprivate attaches one after new messages arrive.
            if (Integer.parseInt(er2!!) != 3) {
                // When opening activity only take the last 20 messages and remove the other ones
                if (menuItems!!.size > 20) {
                    // Removes from the front so the newest 20 remain. For example, 27 items lose
                    // the first 7.
                    for (i in 0 until menuItems!!.size - 20) {
                        menuItems!!.removeAt(0)
                    }
                }
                // Taken from the first item left after trimming. reloadprivate compares later "sl"
                // values against it.
                sommelu = Integer.parseInt(menuItems!![0]["sl"]!!)
                val ls = IntArray(menuItems!!.size)
                for (i in menuItems!!.indices) {
                    ls[i] = Integer.parseInt(menuItems!![i]["lu"]!!)
                }
                // Tapping a row goes through check, which opens an image overlay or enables text
                // selection.
                adapter = PrivateAdapter(this@AssistanceChat, menuItems, iduser, getlangue)
                findViewById<ListView>(android.R.id.list).adapter = adapter
                val listView = findViewById<ListView>(android.R.id.list)
                listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                    public override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        check(position, view)
                    }
                }
            }
        }

    /**
     * A message counts as an image when its lowercased text contains the marker. The image URL is
     * the profiles base path plus the message with the marker removed, and it is loaded into the
     * full-size overlay. Image rows turn selection off and text rows turn it on, so text can be
     * copied.
     */
    fun check(position: Int, row: View) {
        val s = menuItems!![position]["message"]
        val messageText = row.findViewById<TextView>(R.id.messagec)
        if (s!!.toLowerCase().contains("*|*image*|*")) {
            messageText.setTextIsSelectable(false)
            layoutload!!.visibility = View.VISIBLE
            val imgUrl = "https://www.datingsite.example/users/emails/profiles/" +s.replace("*|*image*|*","")
            val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build()
            // The singleton is fetched and initialized again on every image tap before displaying.
            imageLoader = ImageLoader.getInstance()
            // Initialize ImageLoader with configuration
            imageLoader!!.init(ImageLoaderConfiguration.createDefault(applicationContext))
            imageLoader!!.displayImage(imgUrl, imgbig, options)
        } else {
            messageText.setTextIsSelectable(true)
            layoutload!!.visibility = View.GONE
        }
    }

    /**
     * The View parameter matches the signature that a layout android:onClick handler needs. It
     * only hides the image overlay.
     */
    fun closepop(ss: View) {
        layoutload!!.visibility = View.GONE
    }

    /**
     * Unlike the editor path, the text is not trimmed here. Any non-empty text, including only
     * spaces, is sent.
     */
    fun sendmsg(ss: View) {
        val s = sendchat0!!.text.toString()
        if (s.isNotEmpty()) {
            sendmessage().execute(s)
        }
    }

    fun openblock(ss: View) {
    }

    /**
     * Locks the orientation while an image is picked and sent; SendMedia.onPostExecute sets it
     * back to SENSOR, as do cancelling the options and coming back without a picture.
     */
    fun ShowUpload(s: View) {
        // Asks for all missing permissions at once, but the options dialog still opens either way.
        checkAndRequestPermissions()
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
        val builder = AlertDialog.Builder(this)
        // Index 0 is the gallery and index 1 is the camera, matching the item checks in the
        // listener below.
        val items = arrayOf<CharSequence?>(fromgal, fromcam)
        builder.setTitle("Options").setNegativeButton(cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR) }
            .setSingleChoiceItems(
                items, -1
            ) { dialog, item ->
                if (item == 0) {
                    val permissionCheck =
                        ContextCompat.checkSelfPermission(
                            this@AssistanceChat, Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    // Without read permission, the dialog stays open after the request, so the
                    // user can choose again once the permission is granted.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()
                        val intent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        // Wrapping the pick intent in a chooser lets the user choose the gallery
                        // app. The result comes back to onActivityResult with PICK_IMAGE.
                        startActivityForResult(
                            Intent.createChooser(
                                intent,
                                choosepicture
                            ), PICK_IMAGE
                        )
                    }
                } else if (item == 1) {
                    // Same pattern for the camera: request and keep the dialog if the permission
                    // is denied, otherwise dismiss and launch.
                    val permissionCheck = ContextCompat.checkSelfPermission(
                        this@AssistanceChat,
                        Manifest.permission.CAMERA
                    )
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        checkAndRequestPermissions()
                    } else {
                        dialog.dismiss()
                        dispatchTakePictureIntent()
                    }
                }
            }.create().show()
    }

    /**
     * The file is created first, then its content Uri is passed as EXTRA_OUTPUT, so the camera
     * writes the full image there instead of returning a thumbnail. The FileProvider authority
     * string must match the provider declared for this app. If no camera app resolves or the file
     * cannot be created, nothing is launched.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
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

    @Throws(IOException::class)
    private fun createImageFile(): File { // Create an image file name
        // The name is built from the fixed prefix, a yyyyMMdd_HHmmss stamp and an underscore.
        // createTempFile then appends random digits and ".jpg", so two captures in the same second
        // still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir =
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        // Recording the path here is the only link between the capture and SendMedia, because the
        // camera result for EXTRA_OUTPUT carries no data Uri for onActivityResult to read.
        imagePath = image.absolutePath
        return image
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than CANCELED goes on; a capture is uploaded from the path saved in
        // createImageFile, whatever its result code. CANCELED unlocks the orientation.
        if (resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
                val permissionCheck = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                )
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    checkAndRequestPermissions()
                } else {
                    // uploadFile needs a filesystem path, so the picked Uri is resolved through
                    // the MediaStore DATA column. A null cursor or a missing row throws here.
                    val selectedImageUri = data!!.data
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    val cursor = contentResolver.query(
                        selectedImageUri!!, projection,
                        null, null, null
                    )
                    cursor!!.moveToFirst()
                    val columnIndex = cursor.getColumnIndex(projection[0])
                    imagePath = cursor.getString(columnIndex)
                    cursor.close()
                    SendMedia().execute()
                }
            } else if (requestCode == CAPTURE_IMAGE) {
                // Uploads whatever is at imagePath, which createImageFile set before the camera
                // started.
                SendMedia().execute()
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }
    }

    /**
     * Collects every permission among camera, storage read and write, and fine and coarse location
     * that is not yet granted, and requests them in one call under
     * REQUEST_ID_MULTIPLE_PERMISSIONS. It returns true only when none are missing.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val storage = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val read = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val coarseLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val fineLocation =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val listPermissionsNeeded: MutableList<String> =
            ArrayList()
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (read != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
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
     * Returns the number from the first line of the server reply, 3 when the reply cannot be read;
     * otherwise it returns the last HTTP status code, or 0 when the path is not a file.
     */
    fun uploadFile(sourceFileUri: String): Int {
        // The body written below is "--*****", CRLF, the Content-Disposition line, a blank line,
        // the file bytes, CRLF, then "--*****--" and CRLF. The boundary in the Content-Type header
        // must match the one written here.
        val boundary = "*****"
        val crlf = "\r\n"
        val twoHyphens = "--"
        val sourceFile = File(sourceFileUri)
        if (!sourceFile.isFile) {
            runOnUiThread { }
            return 0
        }
        try {
            val fileInputStream = FileInputStream(sourceFile)
            val url = URL(upLoadServerUri)
            // Open a HTTP  connection to  the URL
            val conn = url.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false // Don't use a Cached Copy
            conn.requestMethod = "POST"
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("ENCTYPE", "multipart/form-data")
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
            conn.setRequestProperty("imageFile", sourceFileUri)
            val dos = DataOutputStream(conn.outputStream)
            dos.writeBytes(twoHyphens + boundary + crlf)
            // The server-side file name is iduser, hisid and the current milliseconds joined by
            // underscores. For example, ids 12 and 34 give "12_34_<millis>.jpg".
            val datei = System.currentTimeMillis()
            dos.writeBytes(
                ("Content-Disposition: form-data; name=\"imageFile\";filename=\"" +
                        iduser + "_" + hisid + "_" + datei + ".jpg\"" + crlf)
            )
            dos.writeBytes(crlf)

            // create a buffer of  maximum size
            var bytesAvailable = fileInputStream.available()
            // Chunks are capped at 1 MiB (1048576 bytes). Trace for a 2.5 MiB file: chunks of 1
            // MiB, 1 MiB and 0.5 MiB. Then available() is 0, so the read of length 0 returns 0 and
            // the loop ends.
            var bufferSize = Math.min(bytesAvailable, 1 * 1024 * 1024)
            val buffer = ByteArray(bufferSize)

            // read file and write it into form...
            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize)
                bytesAvailable = fileInputStream.available()
                bufferSize = Math.min(bytesAvailable, 1 * 1024 * 1024)
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            }

            // send multipart form data after file data...
            dos.writeBytes(crlf)
            dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf)

            // Responses from the server (code and message)
            conn.responseMessage
            // Reading responseCode completes the request and blocks until the server answers,
            // which is why this runs on SendMedia's worker thread.
            serverResponseCode = conn.responseCode

            // close the streams //
            fileInputStream.close()
            dos.flush()
            dos.close()
            try {
                val rd =
                    BufferedReader(InputStreamReader(conn.inputStream))
                // Only the first line of the body is used. A non-numeric line throws
                // NumberFormatException, which is not an IOException, so it reaches the outer
                // catch: a toast is shown and serverResponseCode is returned. A body with no line
                // falls through to return the status, for example 200.
                val answer = rd.readLine()
                rd.close()
                conn.disconnect()
                if (answer != null) {
                    return Integer.parseInt(answer)
                }
            } catch (ex: IOException) {
                // An unreadable reply, as on an error status, counts as the image not sent.
                return 3
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            // The toasts go through runOnUiThread because this method runs on SendMedia's
            // background thread.
            runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(
                        this@AssistanceChat, "MalformedURLException",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(
                        this@AssistanceChat, "Got Exception : see logcat ",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
        return serverResponseCode
    }

    /**
     * Reschedules itself only while activityStopped is false, so setting it true ends the chain.
     * After that, onResume, sendmessage or refreshupdate has to post it again. The interval is 500
     * ms with push on and 10000 ms without.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!activityStopped) {
                ReceivedPush()
                if (ispushon) {
                    handler.postDelayed(this, 500)
                } else {
                    handler.postDelayed(this, 10000)
                }
            }
        }
    }

    /**
     * With push on, a reload happens only when UserFunctions.shouldreload is set, and the flag is
     * cleared before the request so the next tick does not repeat it. With push off, every tick
     * reloads.
     */
    fun ReceivedPush() {
        val push = UserFunctions.shouldreload
        if (ispushon && push) {
            userFunction = UserFunctions()
            userFunction!!.setReload(false)
            reloadprivate().execute()
        } else if (!ispushon) {
            reloadprivate().execute()
        }
    }

    /**
     * This is also where polling starts after onCreate, since onCreate never posts the runnable
     * itself. Clearing activityStopped here also ends a sendmessage retry loop that is still
     * running.
     */
    override fun onResume() {
        super.onResume()
        activityStopped = false
        paused = false
        if (ispushon) {
            handler.postDelayed(runnable, 500)
        } else {
            handler.postDelayed(runnable, 10000)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

    /**
     * Removing callbacks stops polling. Setting activityStopped makes any reloadprivate still in
     * flight discard its reply.
     */
    override fun onPause() {
        super.onPause()
        activityStopped = true
        paused = true
        handler.removeCallbacks(runnable)
    }

    /** open profile  */
    private inner class openprofile :
        AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        /**
         * The params are hisid, ulotr and photo, in the order given by the avatar click.
         */
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>> {
            userFunction = UserFunctions()
            return userFunction!!.getInfoProfile(getlangue, uid, iduser, params[0], params[1], params[2])
        }

        override fun onPostExecute(response: ArrayList<HashMap<String, String>>) {
            // Only the first map is examined. "er" 0 opens Profile, 600 shows the internet
            // message, and any other code shows the data error. The progress bar is hidden in
            // every branch. An empty list throws here.
            val c = response[0]
            val er = c["er"]
            if (Integer.parseInt(er!!) == 0) {
                val intent =
                    Intent(applicationContext, Profile::class.java)
                intent.putExtra("getlangue", getlangue)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                // The profile fields are copied from the reply under the same key names the
                // Profile screen reads.
                intent.putExtra("ilotr", c["ilotr"])
                intent.putExtra("ulotr", c["ulotr"])
                intent.putExtra("photo", c["photo"])
                intent.putExtra("job", c["job"])
                intent.putExtra("lookingfor", c["lookingfor"])
                intent.putExtra("actualrel", c["actualrel"])
                intent.putExtra("annonce", c["annonce"])
                intent.putExtra("annonce2", c["annonce2"])
                intent.putExtra("registered", c["registered"])
                intent.putExtra("yeux", c["yeux"])
                intent.putExtra("cheuveux", c["cheuveux"])
                intent.putExtra("physique", c["physique"])
                intent.putExtra("demenage", c["demenage"])
                intent.putExtra("fumeur", c["fumeur"])
                intent.putExtra("aenfants", c["aenfants"])
                intent.putExtra("veuenfants", c["veuenfants"])
                intent.putExtra("religion", c["religion"])
                intent.putExtra("country", c["country"])
                intent.putExtra("age1", c["age1"])
                intent.putExtra("rating", c["rating"])
                intent.putExtra("lastseen", c["lastseen"])
                intent.putExtra("indice", c["indice"])
                intent.putExtra("indicet", c["indicet"])
                intent.putExtra("astro", c["astro"])
                startActivity(intent)
                progressBar1!!.visibility = View.INVISIBLE
            } else if (Integer.parseInt(er) == 600) {
                val builder = AlertDialog.Builder(this@AssistanceChat)
                builder.setMessage(internetpb)
                builder.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@AssistanceChat)
                builder.setMessage(dataerror)
                builder.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }
    }

    /** send message  */

    inner class sendmessage : AsyncTask<String, Void, Int>() {
        val assistanceChat: AssistanceChat get() = this@AssistanceChat
        /**
         * Setting activityStopped does three things: it stops the polling chain, makes in-flight
         * reloads discard their replies, and is the condition that keeps the retry loop below
         * running.
         */
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
            activityStopped = true
            handler.removeCallbacks(runnable)
        }

        /**
         * Both version strings stay empty if the package lookup fails, and are sent along with the
         * message.
         */
        override fun doInBackground(vararg params: String): Int {
            userFunction = UserFunctions()
            var version = ""
            var versionCode = ""
            var save = true
            var i = 0
            // Stays 5 when no reply is parsed, which onPostExecute treats as not sent.
            var err = 5
            try {
                version = this@AssistanceChat.packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }
            try {
                versionCode = "" + this@AssistanceChat.packageManager.getPackageInfo(
                    packageName,
                    0
                ).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
            }
            // At most three attempts, with a 1 s sleep after each one that fails. The loop also
            // stops early if activityStopped is cleared, for example by onResume. Trace: attempt 1
            // gets "er" 5, so it sleeps and i becomes 1. Attempt 2 gets 0, so it ends with i at 2
            // and returns 0.
            while (save && i < 3 && activityStopped) {
                // Locks on this task object, so it serializes nothing across separate sendmessage
                // instances.
                synchronized(this) {
                    val result = userFunction!!.sendassis(
                        getlangue + "", iduser, hisid, uid, params[0], version, versionCode
                    )!!
                    try {
                        if (result.getString("er") != null) {
                            err = Integer.parseInt(result.getString("er"))
                            // Exactly these eleven codes carry a user-facing "m" text and end the
                            // retry loop. Any other code is retried.
                            if (err == 0 || err == 1 || err == 222 || err == 101 || err == 888 || err == 666 || err == 777 || err == 333 || err == 111 || err == 444 || err == 555) {
                                limitedmessage = result.getString("m")
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (err == 0 || err == 1 || err == 222 || err == 101 || err == 888 || err == 666 || err == 777 || err == 333 || err == 111 || err == 444 || err == 555) {
                        save = false
                        activityStopped = save
                    } else {
                        SystemClock.sleep(1000)
                    }
                    i++
                }
            }
            // After any attempt, even three failed ones, activityStopped is cleared so polling and
            // reloads work again. If the loop never ran, the result is 5.
            if (i > 0) {
                activityStopped = false
            }
            return err
        }

        override fun onPostExecute(result: Int?) {
            // Branch order matters. 0 clears the banner and field and reloads. 666, 101 and 222
            // show "m". 777 offers the own-profile screen. 444, 888, 333 and 555 offer the web
            // site. Any other code above 100, such as 111, shows "m" alone. Everything else, such
            // as 1 or 5, keeps the typed text and shows the not-sent banner.
            if (result == 0) {
                // Everything good so let's refresh the chat by getting the messages.
                relnotsent!!.visibility = View.GONE
                notsent!!.text = ""
                sendchat0!!.setText("")
                reloadprivate().execute()
            } else if (result == 666 || result == 101 || result == 222) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )

                builderSingle.setTitle("Error")
                builderSingle.setMessage(limitedmessage)

                builderSingle.setPositiveButton(
                    ok
                ) { dialog, which ->
                    dialog.dismiss()
                }

                builderSingle.setNegativeButton(
                    cancel
                ) { dialog, which ->
                }

                builderSingle.show()
            } else if (result == 777) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )

                builderSingle.setTitle("Profile Picture")
                builderSingle.setMessage(limitedmessage)

                // openmyprof relies on userFunction, which this task's doInBackground already
                // assigned.
                builderSingle.setPositiveButton("Profile") { dialog, which ->
                    openmyprof().execute()
                }
                builderSingle.show()

            } else if (result == 444 || result == 888 || result == 333 || result == 555) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )

                builderSingle.setTitle("Error")
                builderSingle.setMessage(limitedmessage)

                builderSingle.setPositiveButton(
                    "https://www.datingsite.example"
                ) { dialog, which ->
                    val site = "https://www.datingsite.example"
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(site)
                    startActivity(i)
                }

                builderSingle.setNegativeButton(
                    cancel
                ) { dialog, which ->
                }

                builderSingle.show()

            } else if (result!! > 100) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )
                builderSingle.setTitle("Error")
                builderSingle.setMessage(limitedmessage)
                builderSingle.setNegativeButton(
                    ok
                ) { dialog, which ->
                }
                builderSingle.show()
            } else {
                // Cleared explicitly so the polling runnable rescheduled below keeps itself going.
                activityStopped = false
                // In case of 5 or any others int result.
                relnotsent!!.visibility = View.VISIBLE
                notsent!!.text = notsentt
            }
            progressBar1!!.visibility = View.INVISIBLE
            // Polling restarts in every branch, because onPreExecute removed the runnable before
            // sending, unless the screen has paused meanwhile; onResume restarts it then.
            if (!paused) {
                if (ispushon) {
                    handler.postDelayed(runnable, 500)
                } else {
                    handler.postDelayed(runnable, 10000)
                }
            }
        }
    }

    /** Open my own profile  */
    internal inner class openmyprof : AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        override fun onPreExecute() {
            progressBar1!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>> {
            // Creates no UserFunctions of its own; it uses the one last stored by another task.
            return userFunction!!.getInfoMyProfile(getlangue, uid, iduser)
        }

        override fun onPostExecute(response: ArrayList<HashMap<String, String>>) {
            val b = response[0]
            val er = b["er"]
            // "er" 0 opens MyProfile. The reply key "cheuveux" is passed on under the same key.
            if (Integer.parseInt(er!!) == 0) {
                val photo = b["photo"]
                val email = b["email"]
                val job = b["job"]
                val lookingfor = b["lookingfor"]
                val actualrel = b["actualrel"]
                val annonce = b["annonce"]
                val registered = b["registered"]
                val yeux = b["yeux"]
                val cheveux = b["cheuveux"]
                val physique = b["physique"]
                val demenage = b["demenage"]
                val fumeur = b["fumeur"]
                val aenfants = b["aenfants"]
                val veuenfants = b["veuenfants"]
                val religion = b["religion"]
                val country = b["country"]
                val age1 = b["age1"]
                val rating = b["rating"]
                val livingin = b["livingin"]
                val livinginc = b["livinginc"]
                val intent =
                    Intent(applicationContext, MyProfile::class.java)
                intent.putExtra("username", username)
                intent.putExtra("iduser", iduser)
                intent.putExtra("uid", uid)
                intent.putExtra("email", email)
                intent.putExtra("photo", photo)
                intent.putExtra("livingin", livingin)
                intent.putExtra("livinginc", livinginc)
                intent.putExtra("job", job)
                intent.putExtra("lookingfor", lookingfor)
                intent.putExtra("actualrel", actualrel)
                intent.putExtra("annonce", annonce)
                intent.putExtra("registered", registered)
                intent.putExtra("yeux", yeux)
                intent.putExtra("cheuveux", cheveux)
                intent.putExtra("physique", physique)
                intent.putExtra("demenage", demenage)
                intent.putExtra("fumeur", fumeur)
                intent.putExtra("aenfants", aenfants)
                intent.putExtra("veuenfants", veuenfants)
                intent.putExtra("religion", religion)
                intent.putExtra("country", country)
                intent.putExtra("age1", age1)
                intent.putExtra("rating", rating)
                intent.putExtra("getlangue", getlangue)
                startActivity(intent)
                progressBar1!!.visibility = View.INVISIBLE
            } else {
                val builder = AlertDialog.Builder(this@AssistanceChat)
                // Maps error codes to messages: 100 is the data error, 500 the exception text, 50
                // the server problem, and any other code the internet problem.
                if (Integer.parseInt(er) == 100) {
                    builder.setMessage(dataerror)
                } else if (Integer.parseInt(er) == 500) {
                    builder.setMessage(exception)
                } else if (Integer.parseInt(er) == 50) {
                    builder.setMessage(serverpb)
                } else {
                    builder.setMessage(internetpb)
                }
                builder.setPositiveButton(ok) { dialog, _ -> dialog.dismiss() }
                builder.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
                builder.create()
                builder.show()
                progressBar1!!.visibility = View.INVISIBLE
            }
        }

    }

    /** Refresh the chat  */

    inner class reloadprivate :
        AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        val assistanceChat: AssistanceChat get() = this@AssistanceChat
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>> {
            userFunction = UserFunctions()
            // Passes finalid, limit and sommelu, so the server can answer with only what changed
            // after the rows already shown.
            return userFunction!!.getChatAssistance(getlangue, iduser, uid, photo, ulotr, hisid, finalid, limit, sommelu)
        }

        override fun onPostExecute(response: ArrayList<HashMap<String, String>>) {
            // Replies that arrive while activityStopped is set, during a send or after onPause,
            // are dropped without changing the list.
            if (!activityStopped) {
                var contacts = response
                val c = contacts[0]
                val er = c["er"]

                // Only keep the last 20 messages and remove the other ones
                if (menuItems!!.size > 20) {
                    for (i in 0 until menuItems!!.size - 20) {
                        menuItems!!.removeAt(0)
                    }
                }
                // "er" 789 reports a change in "sl". When it grew past sommelu, the "lu" values of
                // the first "l" rows are compared with the reply's. Otherwise sommelu takes the
                // reply's value. In the grown case sommelu is not updated, so the same comparison
                // repeats on the next tick until refreshupdate runs. Example: sommelu 4, reply
                // "sl" 6 and "l" 3 compare three rows.
                if (Integer.parseInt(er!!) == 789) {
                    if (Integer.parseInt(c["sl"]!!) > sommelu) {
                        val iscr = IntArray(Integer.parseInt(c["l"]!!))
                        val iscr2 = IntArray(Integer.parseInt(c["l"]!!))
                        for (i in iscr.indices) {
                            iscr[i] = Integer.parseInt(menuItems!![i]["lu"]!!)
                            iscr2[i] = Integer.parseInt(contacts[i]["lu"]!!)
                            // The first message that changed from unread (0) to read (1) starts one
                            // full refresh, which reloads them all.
                            if (iscr[i] == 0 && iscr2[i] == 1) {
                                refreshupdate().execute()
                                break
                            }
                        }
                    } else {
                        sommelu = Integer.parseInt(c["sl"]!!)
                    }
                }

                // "er" 3 and 0 show the connected icon. 789 leaves the icons alone. Any other code
                // shows the progress bar and the not-connected icon.
                if (Integer.parseInt(er) != 3) {
                    if (Integer.parseInt(er) != 0) {
                        if (Integer.parseInt(er) != 789) {
                            progressBar1!!.visibility = View.VISIBLE
                            internet!!.setImageResource(R.drawable.notconnected)
                        }
                    } else {
                        progressBar1!!.visibility = View.INVISIBLE
                        internet!!.setImageResource(R.drawable.connected)
                        // Rows are appended only when the reply's finalid is newer. The size check
                        // runs before each add, so the list settles at 21. Example: at 20, the add
                        // makes 21. On the next row, 21 is over 20, one row is removed and one is
                        // added, leaving 21 again.
                        if (Integer.parseInt(c["finalid"]!!) > finalid) {
                            for (i in contacts.indices) {
                                // Only keep the last 20 messages and remove the other ones
                                if (menuItems!!.size > 20) {
                                    menuItems!!.removeAt(0)
                                }
                                val c2 = contacts[i]
                                val contact = HashMap<String, String?>()
                                // adding each child node to HashMap key => value
                                contact["sender"] = c2["sender"]
                                contact["date"] = c2["date"]
                                contact["message"] = c2["message"]
                                contact["lu"] = c2["lu"]
                                // adding contact to contact list
                                menuItems!!.add(c2)
                            }
                            val lus = IntArray(contacts.size)
                            for (i in contacts.indices) {
                                lus[i] = Integer.parseInt(contacts[i]["lu"]!!)
                            }
                            // Stored so that the next reload asks only for rows after the newest
                            // one appended.
                            finalid = Integer.parseInt(c["finalid"]!!)
                            // A new adapter is set on every append so the list shows the updated
                            // menuItems.
                            adapter = PrivateAdapter(this@AssistanceChat, menuItems, iduser, getlangue)
                            findViewById<ListView>(android.R.id.list).adapter = adapter
                            val listView = findViewById<ListView>(android.R.id.list)
                            listView.onItemClickListener =
                                AdapterView.OnItemClickListener { _, view, position, _ -> check(position, view) }
                        }
                    }
                } else {
                    progressBar1!!.visibility = View.INVISIBLE
                    internet!!.setImageResource(R.drawable.connected)
                }
            }
        }
    }
    inner class refreshupdate :
        AsyncTask<String, Void, ArrayList<HashMap<String, String>>>() {
        val assistanceChat: AssistanceChat get() = this@AssistanceChat
        override fun doInBackground(vararg params: String): ArrayList<HashMap<String, String>> {
            // finalid 0 and sommelu 0 ask for the whole conversation. It uses the userFunction
            // that reloadprivate assigned just before.
            return userFunction!!.getChatAssistance(getlangue, iduser, uid, photo, ulotr, hisid, 0, limit, 0)
        }

        override fun onPreExecute() {
            // Polling is paused during the full refresh so a tick cannot append rows to a list
            // that is about to be replaced.
            handler.removeCallbacks(runnable)
            progressBar1!!.visibility = View.INVISIBLE
            internet!!.setImageResource(R.drawable.connected)
        }

        override fun onPostExecute(result: ArrayList<HashMap<String, String>>) {
            // The whole list is replaced without the 20-row limit. The stored finalid and sommelu
            // are left as they were.
            menuItems = result
            adapter = PrivateAdapter(this@AssistanceChat, result, iduser, getlangue)
            findViewById<ListView>(android.R.id.list).adapter = adapter
            val listView = findViewById<ListView>(android.R.id.list)
            listView.onItemClickListener =
                AdapterView.OnItemClickListener { _, view, position, _ -> check(position, view) }
            // Polling restarts here whether or not the screen is paused.
            if (ispushon) {
                handler.postDelayed(runnable, 500)
            } else {
                handler.postDelayed(runnable, 10000)
            }
        }
    }
    internal inner class SendMedia : AsyncTask<Void, Void, Int>() {
        /**
         * Built when the task is constructed, on the thread that calls execute.
         */
        private val dialog = ProgressDialog(this@AssistanceChat)

        override fun onPreExecute() {
            this.dialog.setMessage(pleasewaitc)
            this.dialog.setCancelable(false)
            this.dialog.show()
        }

        /**
         * Any exception from the upload gives 0, which onPostExecute handles like success and
         * answers with a reload.
         */
        protected override fun doInBackground(vararg params: Void): Int? {
            var result = 0
            try {
                result = uploadFile(imagePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        protected override fun onPostExecute(result: Int) {
            if (this.dialog.isShowing) {
                this.dialog.dismiss()
            }
            // 3 (unreadable reply) shows the image error and 2 shows the not-authorized message.
            // Any other value, including HTTP statuses and 0 for a missing file, triggers a
            // reload. The orientation is unlocked in every case.
            if (result == 3) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )
                builderSingle.setMessage(imageerror)
                builderSingle.setNegativeButton(
                    ok
                ) { dialog, which ->
                }
                builderSingle.create()
                builderSingle.show()
            } else if (result == 2) {
                val builderSingle = AlertDialog.Builder(
                    this@AssistanceChat
                )
                builderSingle.setMessage(imagenotauthorized)
                builderSingle.setNegativeButton(
                    ok
                ) { dialog, which ->
                }
                builderSingle.create()
                builderSingle.show()
            } else {
                reloadprivate().execute()
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }
    }

    // Check if the push is on or not.
    private inner class getNotif : AsyncTask<String?, Void?, Int?>() {
        override fun onPreExecute() {

        }

        /**
         * Runs once per onCreate. The reply decides which polling interval the runnable and the
         * tasks pick.
         */
        override fun doInBackground(vararg id: String?): Int? {
            userFunction = UserFunctions()
            return userFunction!!.getNotif(uid, iduser)
        }

        override fun onPostExecute(truc: Int?) {
            // Only an exact 1 turns push on. A null reply or any other value turns it off.
            ispushon = truc == 1
        }
    }

    /**
     * These fields are static, so a second chat screen shares and overwrites the identifiers, the
     * counters and the polling flags.
     */
    companion object {
        val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
        var iduser: String? = null
        var username: String? = null
        /**
         * Passed to both server reload calls. The assignments in this file only set it to 0.
         */
        private var limit = 0
        var uid: String? = null
        var hisid: String? = null
        private var finalid = 0
        private var photo: String? = null
        private var ulotr: String? = null
        var getlangue: String? = null
        var imageLoader: ImageLoader? = null
        @Volatile
        var activityStopped: Boolean = false

        /**
         * Holds the last "sl" value accepted from the header or from a reload reply. reloadprivate
         * compares new replies against it.
         */
        private var sommelu = 0
        var shouldreload: Boolean = false
        /**
         * Chooses the polling interval: 500 ms when true, 10000 ms when false. It also decides
         * whether ReceivedPush waits for UserFunctions.shouldreload.
         */
        var ispushon: Boolean = false
    }
}
