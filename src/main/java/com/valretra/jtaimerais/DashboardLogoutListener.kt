/*
 * Logs the user out through the dashboard's user functions, then opens the login screen with the
 * premium flag passed as a string and finishes the dashboard.
 */
package com.valretra.jtaimerais

import android.content.DialogInterface
import android.content.Intent
import com.valretra.jtaimerais.DashboardActivity.loadnumber

class DashboardLogoutListener(private val loadnumber: loadnumber): DialogInterface.OnClickListener{

	override fun onClick(di: DialogInterface, i: Int) {
		loadnumber.activity.userFunctions!!.logoutUser(loadnumber.activity.applicationContext, loadnumber
				.activity.getlangue)
		val login = Intent(loadnumber.activity.applicationContext, LoginActivity::class.java)
		// Clears activities above an existing login instance in the task.
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		login.putExtra("mIsPremium", "" + loadnumber.activity.mIsPremium)
		loadnumber.activity.startActivity(login)
		loadnumber.activity.finish()
	}
}
