package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringUpdateDepBuilder2Click = DialogInterface.OnClickListener {
        _, _ ->

}
