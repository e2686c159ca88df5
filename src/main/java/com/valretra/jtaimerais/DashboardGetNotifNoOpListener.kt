/*
 * Dialog click handler with an empty body; a click runs nothing here.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

object DashboardGetNotifNoOpListener : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface, i: Int) {}
}
