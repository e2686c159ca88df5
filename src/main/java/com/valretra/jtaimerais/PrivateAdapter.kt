/*
 * Adapts a list of chat message maps, with keys msgid, senderid, message, lu and date, into
 * recycled chat rows. The constructor trims the caller's list to its last 20 entries and sets up
 * the shared image loader, so an adapter must be built before any row binds. getView decides
 * whether a message is video, audio, image or text from a marker in its text. It then styles the
 * bubble, margins and date by comparing senderid with the current user id. Play clicks go to
 * ChatPrivateActivity, and images load through the static loader.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

/**
 * The data list is edited in place by the constructor. A getlangue of "ar" swaps the side margins
 * of audio and video bubbles.
 */
class PrivateAdapter(
    private val activity: Activity,
    private val data: ArrayList<HashMap<String, String>>?,
    iduser: String?,
    private val getlangue: String?
) : BaseAdapter() {
    /**
     * This is the current user id as text, compared with each row's senderid; a null iduser
     * becomes the string "null".
     */
    private val iu: String
    private var inflater: LayoutInflater? = null

    init {
        // keep only the last 20 messages
        if (data!!.size > 20) {
            // The range end is computed once, so with 25 entries this removes index 0 five times
            // and leaves the last 20. The caller holding the same list sees it trimmed too.
            for (i in 0 until data.size - 20) data.removeAt(0)
        }
        iu = iduser.toString()
        inflater = this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // This is a companion field, so every adapter shares one loader, and each new adapter
        // assigns and initialises it again.
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.activity.applicationContext))
    }

    override fun getCount(): Int {
        return data!!.size
    }

    /**
     * This returns the position itself, not the message map.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        // A view is inflated only when there is no recycled view, so every attribute set below
        // must be reset on each bind.
        if (vi == null) vi = inflater!!.inflate(R.layout.affichatchat, null)
        val uitems: RelativeLayout = vi!!.findViewById(R.id.boxtop)
        val chatm: TextView = vi.findViewById(R.id.messagec)
        val imgm: TextView = vi.findViewById(R.id.msgid)
        val chatd: TextView = vi.findViewById(R.id.datec)
        val sended: ImageView = vi.findViewById(R.id.imagesending)
        val uitms: RelativeLayout = vi.findViewById(R.id.boxui)
        val au: ImageButton = vi.findViewById(R.id.playaudio)
        // The play button is hidden by default and only the audio and video branches show it
        // again. Without this, a recycled media row would keep its button on a text row.
        au.visibility = View.GONE
        val song = data!![position]

        // The id text is written only when the key is present.
        song["msgid"]?.let {
            imgm.text = song["msgid"].toString()
        }
        val id = song["senderid"]
        val lem = song["message"]
        val f = song["lu"]
        // For the user's own messages, lu "1" shows the read icon and "0" the unread one. Any
        // other lu value, and every message from others, gets back_tr.
        if (iu == id.toString() && f == "1") { // mes message
            sended.setBackgroundResource(R.drawable.sent_ok)
        } else if (iu == id.toString() && f == "0") { // mes message
            sended.setBackgroundResource(R.drawable.sent_unread)
        } else {
            sended.setBackgroundResource(R.drawable.back_tr)
        }

        // media messages carry a type marker inside the message text
        var samimage = false
        var audiofile = false
        var videofile = false

        // Markers are matched on a lowercased copy. If several are present, the branch order below
        // gives video priority over audio, then image.
        if (lem != null && lem.isNotEmpty()) {
            val leml = lem.lowercase(Locale.getDefault())
            samimage = leml.contains("*|*image*|*")
            audiofile = leml.contains("*|*audio*|*")
            videofile = leml.contains("*|*video*|*")
        }

        val image: ImageView = vi.findViewById(R.id.sentimg)

        // The text view is reset to full size because the image branch of an earlier bind may have
        // fixed its height at 500.
        var params = chatm.layoutParams
        params.height = LinearLayout.LayoutParams.MATCH_PARENT
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        chatm.layoutParams = params
        chatm.visibility = View.VISIBLE

        // This fresh params object replaces the date's old params, clearing rules an earlier bind
        // may have added, and aligns the date to the end of the media box.
        params = RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.ALIGN_END, uitms.id)
        chatd.layoutParams = params
        chatd.textAlignment = View.TEXT_ALIGNMENT_TEXT_END

        // These are the views' live layout params, so setMargins and marginEnd below change the
        // views directly.
        val textmarginparam = chatm.layoutParams as MarginLayoutParams
        val titlemarginparam = uitems.layoutParams as MarginLayoutParams
        val datemarginparam = chatd.layoutParams as MarginLayoutParams

        if (videofile) {
            // The marker is stripped and the rest is appended to a fixed base address; for
            // example, "*|*video*|*clip.mp4" gives the base plus "clip.mp4".
            val mediaUrl = "https://chat.example/users/emails/profiles/" + lem!!.replace("*|*video*|*", "")
            image.visibility = View.GONE

            // For "ar" the 150 px gap goes on the right, and for other languages on the left,
            // whoever sent the message.
            if (getlangue == "ar") { // left
                textmarginparam.setMargins(20, 0, 150, 0)
                titlemarginparam.setMargins(20, 0, 150, 0)
            } else {
                textmarginparam.setMargins(150, 0, 20, 0)
                titlemarginparam.setMargins(150, 0, 20, 0)
            }

            if (iu == id.toString()) { // mes message
                chatm.setBackgroundResource(R.drawable.chatgreen)
                chatm.setTextColor(Color.WHITE)
            } else {
                chatm.setBackgroundResource(R.drawable.chatgray)
                chatm.setTextColor(Color.BLACK)
            }

            datemarginparam.marginEnd = 30
            uitms.gravity = Gravity.RIGHT
            uitms.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            chatm.text = activity.resources.getString(R.string.videofile)
            au.visibility = View.VISIBLE
            au.setImageResource(R.drawable.playicon)
            au.setBackgroundColor(Color.TRANSPARENT)
            // The listener captures this bind's mediaUrl and vi. Rebinding a recycled row replaces
            // it, so a click always plays the current row's media.
            au.setOnClickListener {
                // Playback only happens when the row's context is ChatPrivateActivity; in any
                // other host a click does nothing.
                if (vi.context is ChatPrivateActivity) {
                    (vi.context as ChatPrivateActivity).ReadVideo(mediaUrl,vi)
                }
            }
        } else if (audiofile) {
            val mediaUrl = "https://chat.example/users/emails/profiles/" + lem!!.replace("*|*audio*|*", "")
            image.visibility = View.GONE

            if (getlangue == "ar") { // left
                textmarginparam.setMargins(20, 0, 150, 0)
                titlemarginparam.setMargins(20, 0, 150, 0)
            } else {
                textmarginparam.setMargins(150, 0, 20, 0)
                titlemarginparam.setMargins(150, 0, 20, 0)
            }

            if (iu == id.toString()) { // mes message
                chatm.setBackgroundResource(R.drawable.chatgreen)
                chatm.setTextColor(Color.WHITE)
            } else {
                chatm.setBackgroundResource(R.drawable.chatgray)
                chatm.setTextColor(Color.BLACK)
            }

            datemarginparam.marginEnd = 30
            uitms.gravity = Gravity.RIGHT
            uitms.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            chatm.text = activity.resources.getString(R.string.audiofile)
            au.visibility = View.VISIBLE
            au.setImageResource(R.drawable.playicon)
            au.setBackgroundColor(Color.TRANSPARENT)
            au.setOnClickListener {
                if (vi.context is ChatPrivateActivity)
                (vi.context as ChatPrivateActivity).ReadAudio(mediaUrl,vi)
            }
        } else if (samimage) {
            // INVISIBLE rather than GONE keeps the empty text view in the layout at its 500 px
            // height behind the image.
            chatm.visibility = View.INVISIBLE
            val mediaUrl="https://chat.example/users/emails/profiles/" + lem!!.replace("*|*image*|*", "")
            chatm.layoutParams.height = 500
            image.layoutParams.height = 500
            image.layoutParams.width = 500
            uitms.visibility = View.VISIBLE
            image.visibility = View.VISIBLE
            chatm.text = ""
            // The options show placeholders while loading, for an empty URI and on failure, round
            // corners by 10 and cache in memory and on disk.
            val options = DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .displayer(RoundedBitmapDisplayer(10)).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build()
            imageLoader.displayImage(mediaUrl, image, options)
        } else {
            // Plain text wraps its content and hides the media box left visible by a recycled
            // image row.
            chatm.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            uitms.visibility = View.GONE
            if (lem != null && lem.isNotEmpty()) {
                var utf8Message: String? = null
                try {
                    // The text is encoded with Kotlin's default UTF-8 and decoded back as UTF-8.
                    utf8Message = String(lem.toByteArray(), Charset.forName("UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                chatm.text = utf8Message
            } else {
                chatm.text = ""
            }
        }

        // This second pass styles only text and image rows, because audio and video already set
        // their own margins and colours above. Own messages get the 150 px left gap and the green
        // style.
        if (!audiofile && !videofile && iu == id.toString()) {
            textmarginparam.setMargins(150, 0, 20, 0)
            titlemarginparam.setMargins(150, 0, 20, 0)
            chatm.setBackgroundResource(R.drawable.chatgreen)
            chatm.setTextColor(Color.WHITE)
            datemarginparam.marginEnd = 30

            // The left rule is removed before the right rule is added, so a recycled row never
            // keeps both alignments.
            if (samimage) {
                chatm.setBackgroundColor(Color.TRANSPARENT)
                uitms.gravity = Gravity.RIGHT
                uitms.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                val rel = uitms.layoutParams as RelativeLayout.LayoutParams
                rel.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                uitms.layoutParams = rel
            } else {
                chatm.setBackgroundResource(R.drawable.chatgreen)
            }
        } else if (!audiofile && !videofile){
            textmarginparam.setMargins(20, 0, 150, 0)
            titlemarginparam.setMargins(20, 0, 150, 0)
            // Incoming messages get a 180 px end margin on the date instead of 30.
            datemarginparam.marginEnd = 180
            chatm.setTextColor(Color.BLACK)
            if (samimage) {
                chatm.setBackgroundColor(Color.TRANSPARENT)
                uitms.gravity = Gravity.LEFT
                uitms.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                val rel = uitms.layoutParams as RelativeLayout.LayoutParams
                rel.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                uitms.layoutParams = rel
                // For an incoming image, the date moves to the left of the image box, replacing
                // the end alignment set earlier.
                val params2 = RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params2.addRule(RelativeLayout.LEFT_OF, uitms.id)
                chatd.layoutParams = params2
            } else {
                chatm.setBackgroundResource(R.drawable.chatgray)
            }
        }
        // A missing date key leaves the date view empty.
        chatd.text = song["date"]
        return vi
    }

    /**
     * This reveals the loading overlay inside the given row view.
     */
    fun showLoadingOverlay(position: Int, vi: View) {
        vi.findViewById<RelativeLayout>(R.id.layoutload).visibility = View.VISIBLE
    }

    companion object {
        /**
         * It is lateinit, so it is first assigned when an adapter is constructed.
         */
        lateinit var imageLoader: ImageLoader
    }
}
