package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargecitiesnopOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
