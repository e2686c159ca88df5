/*
 * Dialog click listener with an empty handler, so its button runs no code here.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

class OpenMyProfNoOpListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
    }
}
