package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpenfilterOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
