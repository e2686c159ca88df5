package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpenmyprofOnPostExecuteClick2 = DialogInterface.OnClickListener {
        _, _ ->

}
