/*
 * Single shared dialog click handler whose onClick ignores the click entirely.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

internal object ProfileMakeLikeNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
