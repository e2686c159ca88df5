package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargecitiesOnPostExecuteClick2 = DialogInterface.OnClickListener {
        _, _ ->

}
