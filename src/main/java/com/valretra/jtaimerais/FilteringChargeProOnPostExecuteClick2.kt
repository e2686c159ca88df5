package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargeProOnPostExecuteClick2 = DialogInterface.OnClickListener {
        _, _ ->

}
