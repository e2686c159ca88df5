/*
 * Dialog click handler that hides the profile's progressBar1 and layoutload views; it throws if
 * either view is still null.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.view.View

internal class ProfileGalleryHideProgressListener(
    private val profile: Profile
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        profile.progressBar1!!.visibility = View.INVISIBLE
        profile.layoutload!!.visibility = View.INVISIBLE
    }
}
