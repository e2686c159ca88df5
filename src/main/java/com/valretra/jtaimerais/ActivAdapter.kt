/*
 * Binds a nullable list of string maps to rows inflated from the notifadapter layout, filling five
 * text views from the keys "c", "q", "us", "il" and "i" and loading a rounded picture into the
 * photo view. The constructor gets the layout inflater and initialises the ImageLoader kept in the
 * companion object, so getView relies on an adapter having been built first. Recycled rows come
 * back through convertView and are fully rebound on each call.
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

class ActivAdapter(private val activity: Activity, private val data: ArrayList<HashMap<String, String>>?) : BaseAdapter() {

    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        // The list must be non-null, or the first count call throws.
        return data!!.size
    }

    override fun getItem(position: Int): Any {
        // Returns the position, not the row's map, so callers must index data themselves.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        if (vi == null)
            // Inflates only when there is no recycled row to reuse.
            vi = inflater!!.inflate(R.layout.notifadapter, null)

        val content = vi!!.findViewById<TextView>(R.id.content)
        val le_quand = vi.findViewById<TextView>(R.id.quand)
        val le_user = vi.findViewById<TextView>(R.id.username)
        val le_ph = vi.findViewById<TextView>(R.id.ph)
        val le_lyl = vi.findViewById<TextView>(R.id.ilotr)
        val user_img = vi.findViewById<ImageView>(R.id.photo)

        val activ = data!![position]

        // Setting all values in listview
        content.text = "" + activ["c"]
        le_quand.text = "" + activ["q"]
        le_user.text = activ["us"].toString()
        le_lyl.text = activ["il"].toString()
        le_ph.text = activ["i"].toString()

        // Rounded corners of radius 150, placeholders for loading, empty and failed loads, memory
        // and disk caching, and RGB_565 to use two bytes per pixel.
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .displayer(RoundedBitmapDisplayer(150))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()

        val yl = activ["i"]

        // The "i" value must exist and parse as an integer, or this throws. For "2", im is "1" and
        // avatar_a is shown; for "3", im is "2" and avatar_b is shown; any other number loads a
        // remote thumbnail named after the "il" value.
        if (yl!!.toInt() == 2 || yl.toInt() == 3) {
            val im = if ("2" == yl) "1" else "2"
            val uri: String
            if (im.toInt() == 1) {
                uri = "drawable://" + R.drawable.avatar_a
            } else {
                uri = "drawable://" + R.drawable.avatar_b
            }
            imageLoader!!.displayImage(uri, user_img, options)
        } else {
            imageLoader!!.displayImage("https://www.appsite.example/users/thumbs/" + activ["il"] + ".jpg", user_img, options)
        }
        val rl = vi.findViewById<RelativeLayout>(R.id.supprimer)
        // Hidden on every bind, since a recycled row may come from another adapter using the same
        // layout.
        rl.visibility = View.GONE
        return vi
    }

    companion object {

        /**
         * Shared by all adapters and reassigned by each constructor; reading it before any adapter
         * exists throws.
         */
        lateinit var imageLoader: ImageLoader
    }

    init {
        inflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity))
    }

}
