/*
 * Binds notification rows to the notifadapter row layout, reading the caller's list by position on
 * every getView, so the rows always reflect that same list object. Each row shows its text, time
 * and username, and a round photo: a built-in avatar for photo codes 1 and 2, otherwise the
 * thumbnail named by the row's member id. The i and il values are also written into the ph and
 * ilotr views of the row. The inflater and image loader are kept in the companion, so they are
 * shared by every adapter and set again by each new one.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

import java.util.ArrayList
import java.util.HashMap

/**
 * The notification rows. Each row map is read by the keys c (text), q (time), us, il and i (photo,
 * block encoding); its id is read by Notifications when the row is deleted.
 */
class NotifAdapter(private val activity: Activity, private val data: ArrayList<HashMap<String, String>>) :
    BaseAdapter() {
    /**
     * Both values live in the companion, so each new adapter replaces the ones every instance
     * uses.
     */
    init {
        inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(
            ImageLoaderConfiguration.createDefault(
                activity
            )
        )
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any {
        // Gives back the position, not the row map.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        // A recycled row view is reused as it is; a new one is inflated without a parent, so it is
        // not attached here.
        if (vi == null) vi = inflater!!.inflate(R.layout.notifadapter, null)
        val content = vi!!.findViewById<TextView>(R.id.content)
        val quand = vi.findViewById<TextView>(R.id.quand)
        val username = vi.findViewById<TextView>(R.id.username)
        val ph = vi.findViewById<TextView>(R.id.ph)
        val ilotr = vi.findViewById<TextView>(R.id.ilotr)
        val photo = vi.findViewById<ImageView>(R.id.photo)

        val delview = vi.findViewById<TextView>(R.id.delview)
        delview.text = "Remove"
        val notif: HashMap<String, String> = data[position]
        // A missing key shows as the text null here and in the toString calls below, since both
        // forms print null.
        content.text = "" + notif["c"]
        quand.text = "" + notif["q"]
        username.text = notif["us"].toString()
        ilotr.text = notif["il"].toString()
        ph.text = notif["i"].toString()
        val options: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .displayer(RoundedBitmapDisplayer(150)).cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build()

        // im is "null" when the row has no i, which takes the thumbnail branch.
        val im = notif["i"].toString()
        // 1 and 2 are the two built-in pictures; any other i loads the thumbnail named by il.
        if (im == "1" || im == "2") {
            val drawableUri = if (im == "1") "drawable://" + R.drawable.avatar_a else "drawable://" + R.drawable.avatar_b
            imageLoader.displayImage(drawableUri, photo, options)
        } else {
            imageLoader.displayImage("https://www.datingsite.example/users/thumbs/" + notif["il"] + ".jpg",
                photo, options)
        }

        // Hidden on every bind, so a recycled row never shows it; a swipe shows it.
        vi.findViewById<RelativeLayout>(R.id.supprimer).visibility = View.GONE
        return vi
    }

    companion object {
        /**
         * Declared lateinit: reading it before any adapter has been built throws.
         */
        lateinit var imageLoader: ImageLoader
        private var inflater: LayoutInflater? = null
    }
}
