package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringUpdateProBuilder2Click = DialogInterface.OnClickListener {
        _, _ ->

}
