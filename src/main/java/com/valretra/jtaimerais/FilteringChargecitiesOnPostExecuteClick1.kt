package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringChargecitiesOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
