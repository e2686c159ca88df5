/*
 * Dialog button handler that starts the InApp_intro screen from the chat activity reached through
 * the sendmessage holder; the dialog itself is left untouched.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.content.Intent
import com.valretra.jtaimerais.ChatPrivateActivity.sendmessage

class SendmessageOpenInAppListener(private val sendmessage: sendmessage): DialogInterface.OnClickListener{
	override fun onClick(di: DialogInterface, i: Int) {
		val intent = Intent(sendmessage.activity.applicationContext, InApp_intro::class.java)
		sendmessage.activity.startActivity(intent)
	}
}
