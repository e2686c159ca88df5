/*
 * Shows the chat activity's progress bar, then starts the openmyprof task with the activity's
 * shared user id and user name.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.view.View
import com.valretra.jtaimerais.ChatPrivateActivity.sendmessage

class SendmessageOpenMyProfListener(private val sendmessage: sendmessage): DialogInterface.OnClickListener{

	override fun onClick(di: DialogInterface, i: Int) {
		sendmessage.activity.progressBar1!!.visibility = View.VISIBLE
		sendmessage.activity.openmyprof().execute(ChatPrivateActivity.iduser, ChatPrivateActivity.username)
	}
}
