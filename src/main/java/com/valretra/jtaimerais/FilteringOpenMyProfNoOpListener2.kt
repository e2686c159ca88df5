/*
 * Dialog click listener that ignores its arguments and does nothing.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpenMyProfNoOpListener2 = DialogInterface.OnClickListener {
        _, _ ->

}
