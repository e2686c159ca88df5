package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringUpdateCityBuilder2Click = DialogInterface.OnClickListener {
        _, _ ->

}
