/*
 * Binds a list of string maps, one per conversation, to inbox row views. The constructor gets the
 * layout inflater and assigns and initializes the image loader kept in the companion object, both
 * of which getView relies on. For each row, getView reuses or inflates the row layout and copies
 * the name, message, date, unread count and hidden ids into text views. It then loads either a
 * bundled avatar or a server thumbnail into the image view.
 */
package com.valretra.jtaimerais

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.io.UnsupportedEncodingException

/**
 * L'adaptateur de la listview inbox traite les éléments un par un et définit la valeur des champs
 */
class InboxAdapter(
    private val activity: Activity,
    private val data: ArrayList<HashMap<String, String>>?
) : BaseAdapter() {

    /**
     * Thumbnail base address. getView appends the chat id, ".jpg" and a millisecond timestamp to
     * it.
     */
    private val downloadUrl = "https://www.datingsite.example/users/thumbs/"
    /**
     * Stays null until the init block runs. It is declared above that block so this initializer
     * does not overwrite the block's assignment.
     */
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        // The data list must be non-null, or this throws.
        return data!!.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Uses the recycled row when one is given. Otherwise it inflates a new row with the
        // inflater set in init.
        val vi = convertView ?: inflater!!.inflate(R.layout.affichageinbox, null)
        val usernamei = vi.findViewById<TextView>(R.id.usernamei)
        val messagei = vi.findViewById<TextView>(R.id.messagei)
        val isnew = vi.findViewById<TextView>(R.id.isnew) // le chiffre en couleur
        val idchat = vi.findViewById<TextView>(R.id.ilotr)
        // textes cachés
        val idchat2 = vi.findViewById<TextView>(R.id.ilotr2)
        val datei = vi.findViewById<TextView>(R.id.datei)
        val photo = vi.findViewById<TextView>(R.id.photo)
        val r = vi.findViewById<TextView>(R.id.reponse)
        val photo_inbox = vi.findViewById<ImageView>(R.id.photoinb)
        val song = data!![position]
        // récupération des valeurs à associer aux zones
        val username = song["usernamei"]
        var message = song["messagei"]
        val sdata = song["isnew"]
        val sidchat = song["idchat"]
        val sr = song["r"]
        val sphoto = song["photo"]
        // Both branches set visibility because a recycled row may still show an earlier row's
        // date.
        if (song["datei"] != null) {
            datei.text = song["datei"]
            datei.visibility = View.VISIBLE
        } else {
            datei.visibility = View.GONE
        }

        // définition des valeurs dans les textViews
        usernamei.text = username
        if (message != null && message.length > 0) {
            try {
                message = String(message.toByteArray(), charset("UTF-8")) // réencodage du message en UTF-8
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            messagei.text = message
        } else {
            messagei.text = ""
        }
        // A count of "0" or "" hides the badge. "3" shows "3" and makes the message bold if a date
        // exists. "abc" fails isNumeric and hides the badge.
        if (sdata == "0" || sdata == "") {
            isnew.visibility = View.INVISIBLE
            messagei.setTypeface(null, Typeface.NORMAL)
        } else {
            if (isNumeric(sdata)) {
                isnew.visibility = View.VISIBLE
                isnew.text = sdata + ""
                isnew.textSize = 10f
                if (song["datei"] != null) {
                    messagei.setTypeface(null, Typeface.BOLD) // le message est mis en gras s'il a une date
                }
            } else {
                isnew.visibility = View.INVISIBLE
            }
        }
        photo.text = sphoto
        idchat.text = sidchat
        idchat2.text = sidchat
        r.text = sr

        // si la miniature de la personne est demandée au serveur
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .displayer(RoundedBitmapDisplayer(150)).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        // Photo must hold an integer string, or toInt throws. "2" picks avatar_a, "3" picks
        // avatar_b, and any other integer loads the server thumbnail.
        if (sphoto!!.toInt() == 2 || sphoto.toInt() == 3) { // image locale choisie selon la valeur de photo
            val iphoto = if ("2" == sphoto) 1 else 2
            imageLoader.displayImage(if (iphoto == 1) "drawable://" + R.drawable.avatar_a else "drawable://" + R.drawable.avatar_b, photo_inbox, options)
        }
        // si la photo n'est pas par défaut
        else {
            val time = System.currentTimeMillis()
            // For chat id 42 this gives the base, then "42.jpg?", then the current millis. The
            // changing query makes each request URL distinct, so entries cached under an earlier
            // URL are not matched.
            val finalUrl = "$downloadUrl$sidchat.jpg?$time"
            imageLoader.displayImage(finalUrl, photo_inbox, options)
        }
        return vi
    }

    // ImageLoader configuration
    init {
        inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The loader lives in the companion object, so every adapter instance shares it and
        // re-initializes the same one.
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity.applicationContext))
    }

    companion object {
        fun isNumeric(str: String?): Boolean {
            return try {
                str!!.toDouble()
                true
            } catch (nfe: NumberFormatException) {
                false
            }
        }

        lateinit var imageLoader: ImageLoader
    }
}
