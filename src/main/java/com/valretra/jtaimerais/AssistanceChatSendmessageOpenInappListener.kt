/*
 * Dialog button handler that opens the Inapp activity, building the intent from the chat screen's
 * application context and starting it through that screen.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.content.Intent

class AssistanceChatSendmessageOpenInappListener(private val sendmessage: AssistanceChat.sendmessage) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        val i = Intent(sendmessage.assistanceChat.applicationContext, Inapp::class.java)
        sendmessage.assistanceChat.startActivity(i)
    }
}
