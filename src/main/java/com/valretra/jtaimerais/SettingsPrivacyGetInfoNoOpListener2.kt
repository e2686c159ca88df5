/*
 * Singleton dialog click listener whose handler does nothing, whichever button was pressed.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

internal object SettingsPrivacyGetInfoNoOpListener2 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }


}
