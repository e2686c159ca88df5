package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringUpdateLivinginBuilder2Click = DialogInterface.OnClickListener {
        _, _ ->

}
