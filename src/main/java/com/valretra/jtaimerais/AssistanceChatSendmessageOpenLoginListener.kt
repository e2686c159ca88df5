/*
 * Dialog button handler that opens a login page in whatever app handles view intents, putting
 * AssistanceChat.getlangue as the path segment before "/login", so "en" gives a path ending in
 * /en/login.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class AssistanceChatSendmessageOpenLoginListener(private val sendmessage: AssistanceChat.sendmessage) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        val viewIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(
                "https://www.datingsite.example/"
                        + AssistanceChat.getlangue + "/login"
            )
        )
        sendmessage.assistanceChat.startActivity(viewIntent)
    }
}
