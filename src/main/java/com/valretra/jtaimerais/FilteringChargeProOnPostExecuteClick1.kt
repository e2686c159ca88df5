package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargeProOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
