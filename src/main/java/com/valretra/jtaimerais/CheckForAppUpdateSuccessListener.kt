/*
 * Handles a successful Play update check by revealing the dashboard's update bar when an update is
 * available and wiring its button to open the store listing.
 */
package com.valretra.jtaimerais

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.UpdateAvailability

class CheckForAppUpdateSuccessListener(val activity: DashboardActivity) : OnSuccessListener<AppUpdateInfo> {
	override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
		// Any other availability leaves the bar untouched, so it keeps whatever visibility the
		// layout gave it.
		if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
		{
			activity.findViewById<RelativeLayout>(R.id.updatelay).visibility = View.VISIBLE
			activity.findViewById<TextView>(R.id.updatetext).text = activity.getString(R.string.updatetext)
			activity.findViewById<Button>(R.id.updatebut).text = activity.getString(R.string.update)
			activity.findViewById<Button>(R.id.updatebut).setOnClickListener(UpdateButtonClickListener(this))
		}
	}
}
