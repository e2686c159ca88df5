package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargecitiesnopOnPostExecuteClick2 = DialogInterface.OnClickListener {
        _, _ ->

}
