package com.valretra.jtaimerais

import android.content.DialogInterface

val FilteringOpenmyprofOnPostExecuteClick1 = DialogInterface.OnClickListener {
        _, _ ->

}
