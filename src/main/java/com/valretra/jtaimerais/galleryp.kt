/*
 * Shows every picture of a member's album as a vertical stack of full-width images, under the
 * member's name. onCreate reads the picture rows from the intent, initializes the shared image
 * loader and adds one ImageView per row to gallerybox, each loaded from the row's url. goback
 * closes the screen.
 */
package com.valretra.jtaimerais

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

import java.util.ArrayList
import java.util.HashMap

/**
 * The pictures of a member's album, as Profile passes them (getAlbum rows, each with "id" and "url").
 */
class galleryp : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.galleryp)
        // The extra must be present: a missing one fails the cast and ends onCreate with an
        // exception.
        val contactList = intent.getSerializableExtra("contactList") as ArrayList<HashMap<String, String>>
        findViewById<TextView>(R.id.usernamet).text = intent.getStringExtra("ulotr")
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadingimage)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        val imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.createDefault(applicationContext))
        val gallerybox = findViewById<LinearLayout>(R.id.gallerybox)
        for (picture in contactList) {
            val image = ImageView(this)
            // With full width and wrapped height, each image keeps its aspect ratio: an 800 by 600
            // picture in a 1080-pixel-wide box is 810 pixels high.
            image.adjustViewBounds = true
            gallerybox.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            imageLoader.displayImage(picture["url"], image, options)
        }
    }

    fun goback(v: View?) {
        finish()
    }
}
