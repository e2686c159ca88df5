package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpeninboxOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
