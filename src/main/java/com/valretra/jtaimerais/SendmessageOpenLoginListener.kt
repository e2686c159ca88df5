/*
 * Dialog button handler that opens the login page in a viewing app, building the address from the
 * string resource host and the chat activity's shared language value.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.valretra.jtaimerais.ChatPrivateActivity.sendmessage

class SendmessageOpenLoginListener(private val sendmessage: sendmessage): DialogInterface.OnClickListener{

	override fun onClick(di: DialogInterface, i: Int) {
		val intent = Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www." + sendmessage.activity.getString(R.string.inURL) + "/" + ChatPrivateActivity.getlangue + "/login"))
		sendmessage.activity.startActivity(intent)
	}
}
