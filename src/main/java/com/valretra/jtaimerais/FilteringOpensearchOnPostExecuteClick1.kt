package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpensearchOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
