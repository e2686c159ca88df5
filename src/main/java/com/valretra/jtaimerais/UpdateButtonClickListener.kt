/*
 * Opens this app's store listing through a market URI, started from the activity held by the
 * update-check listener.
 */
package com.valretra.jtaimerais

import android.content.Intent
import android.net.Uri
import android.view.View

class UpdateButtonClickListener(val checkForAppUpdate: CheckForAppUpdateSuccessListener): View.OnClickListener{
	override fun onClick(view: View?) {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valretra.jtaimerais"))
		checkForAppUpdate.activity.startActivity(intent)
	}
}
