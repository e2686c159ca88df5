/*
 * Dialog click listener held as a single object; its handler is empty.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

internal object SendMediaDialogListener3 : DialogInterface.OnClickListener {
	override fun onClick(dialogInterface: DialogInterface, i: Int) {
		//nothing happens
	}
}
