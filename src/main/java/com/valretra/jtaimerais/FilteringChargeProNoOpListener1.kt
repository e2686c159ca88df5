/*
 * Dialog click listener that ignores its arguments and does nothing.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargeProNoOpListener1 = DialogInterface.OnClickListener {
        _, _ ->

}
