/*
 * Turns a list of member maps into rows, each with the member's name, a one-line summary, the
 * isonline icon and a rounded photo loaded through Universal Image Loader. Each row also keeps
 * ilotr, ulotr and photo in its TextViews, so Friendslist's click handler can read them from the
 * tapped view. The LayoutInflater and ImageLoader live in the companion and are set again by each
 * new adapter's init.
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
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer

/**
 * Member rows of Searchlist, Friendslist and Seenlist, read by the keys ilotr, ulotr, photo
 * (profile encoding), age1, livingin, country and lastseen.
 */
class MemberAdapter(private val activity: Activity, private val data: ArrayList<HashMap<String, String>>?) : BaseAdapter() {

    /**
     * data must not be null, since the !! throws otherwise.
     */
    override fun getCount(): Int {
        return data!!.size
    }

    /**
     * Returns the position itself rather than the member map; click handlers read the row's views
     * instead.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var vi = convertView
        // A recycled row is reused as it is; every field is rewritten below, so nothing from the
        // previous member stays.
        if (vi == null)
            vi = inflater!!.inflate(R.layout.memberadapter, null)

        val content = vi!!.findViewById<TextView>(R.id.content)
        val username = vi.findViewById<TextView>(R.id.username)
        val ph = vi.findViewById<TextView>(R.id.ph)
        val ilotr = vi.findViewById<TextView>(R.id.ilotr)
        val photo = vi.findViewById<ImageView>(R.id.photo)
        val isonline = vi.findViewById<ImageView>(R.id.isonline)

        val member = data!![position]

        username.text = member["ulotr"]
        ilotr.text = member["ilotr"]
        ph.text = member["photo"]
        // Missing keys are dropped before joining: age1 "30", no livingin and country "FR" give
        // "30 - FR".
        content.text = listOfNotNull(member["age1"], member["livingin"], member["country"]).joinToString(" - ")
        // As on Profile, a lastseen above 0 shows the offline icon.
        isonline.visibility = if ((member["lastseen"] ?: "0").toInt() > 0) View.VISIBLE else View.GONE

        // Built again for each row: 150 is the corner radius given to RoundedBitmapDisplayer, with
        // memory and disk caching and RGB_565 bitmaps.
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

        val yl = member["photo"]
        // "2" and "3" pick bundled avatars; any other photo value, null included, loads the
        // member's thumbnail named by ilotr.
        if (yl == "2") {
            imageLoader.displayImage("drawable://" + R.drawable.avatar_a, photo, options)
        } else if (yl == "3") {
            imageLoader.displayImage("drawable://" + R.drawable.avatar_b, photo, options)
        } else {
            imageLoader.displayImage("https://www.datingsite.example/users/thumbs/" + member["ilotr"] + ".jpg", photo, options)
        }
        return vi
    }

    companion object {

        /**
         * All adapters share these, and each constructor's init replaces them.
         */
        private var inflater: LayoutInflater? = null

        lateinit var imageLoader: ImageLoader
    }

    init {
        inflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // init runs for each adapter, so getInstance and init are called again every time an
        // adapter is created.
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity))
    }

}
