/*
 * Binds a list of string maps to rows of the notifadapter layout, one row per map, filling the
 * texts and a rounded photo. The constructor stores the inflater and image loader in companion
 * fields, which getView then reads, so an adapter must be built before any rows are drawn. The
 * keys c, us, il and i fill the texts. The key i also picks between a bundled avatar and a remote
 * thumbnail named by il.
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

class BlockAdapter(private val activity: Activity, private val data: ArrayList<HashMap<String, String>>?) :
    BaseAdapter() {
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

    /**
     * A null data list throws here through !!, so the list must be set before the view asks for
     * rows.
     */
    override fun getCount(): Int {
        return data!!.size
    }

    /**
     * Returns the position rather than the row's map, so callers wanting the record must index
     * data themselves.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    // this also simply say return our position
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        if (vi == null) vi = inflater!!.inflate(R.layout.notifadapter, null)
        val content = vi!!.findViewById<View>(R.id.content) as TextView
        val quand = vi.findViewById<View>(R.id.quand) as TextView
        val username = vi.findViewById<View>(R.id.username) as TextView
        val ph = vi.findViewById<View>(R.id.ph) as TextView
        val ilotr = vi.findViewById<View>(R.id.ilotr) as TextView
        val photo = vi.findViewById<View>(R.id.photo) as ImageView

        val delview = vi.findViewById<View>(R.id.delview) as TextView
        delview.text = "Remove"
        val comments: HashMap<String, String> = data!![position]
        // A missing c key shows the text null, and the toString calls below do the same for us, il
        // and i.
        content.text = "" + comments["c"]
        quand.visibility = View.GONE
        username.text = comments["us"].toString()
        ilotr.text = comments["il"].toString()
        ph.text = comments["i"].toString()
         // Rebuilt for every row, with corners rounded at radius 150, caching in memory and on
         // disk, and decoding as RGB_565.
         val options: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub) // resource or
            // drawable
            .showImageForEmptyUri(R.drawable.ic_empty) // resource
            // or
            // drawable
            .showImageOnFail(R.drawable.ic_error) // resource or drawable
            .displayer(RoundedBitmapDisplayer(150)).cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build()

        val im = comments["i"].toString()
        // Any other i, including null for a missing key, falls through to the remote thumbnail, so
        // an il of 42 loads thumbs/42.jpg.
        if (im == "1" || im == "2") {
            // built-in placeholder pictures for the two default profile values
            val drawableUri = if (im.toInt() == 1) "drawable://" + R.drawable.avatar_a else "drawable://" + R.drawable.avatar_b
            imageLoader.displayImage(drawableUri, photo, options)
        } else {
            imageLoader.displayImage("https://www.datingsite.example/users/thumbs/" + comments["il"] + ".jpg",
                photo, options)
        }

        // Hidden on every bind, so a recycled row never shows it.
        vi.findViewById<RelativeLayout>(R.id.supprimer).visibility = View.GONE
        return vi
    }

    companion object {
        lateinit var imageLoader: ImageLoader
        private var inflater: LayoutInflater? = null
    }
}
