/*
 * Dialog button handler that first makes the chat screen's progress bar visible, then runs its
 * openmyprof task with the static iduser and username as arguments.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.view.View

class AssistanceChatSendmessageOpenMyProfListener(private val sendmessage: AssistanceChat.sendmessage) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        sendmessage.assistanceChat.progressBar1!!.visibility = View.VISIBLE
        sendmessage.assistanceChat.openmyprof()
            .execute(AssistanceChat.iduser, AssistanceChat.username)
    }
}
