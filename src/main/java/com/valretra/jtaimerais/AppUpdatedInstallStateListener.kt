/*
 * Handles Play in-app update install-state events for the dashboard reached through the wrapped
 * lambda's activity, prompting on a finished download and logging any other status.
 */
package com.valretra.jtaimerais

import android.util.Log
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

class AppUpdatedInstallStateListener(private val appUpdatedListener: AppUpdatedListenerLambda): InstallStateUpdatedListener {
	override fun onStateUpdate(state: InstallState) {
		if (state.installStatus() == InstallStatus.DOWNLOADED) {
			appUpdatedListener.activity.popupSnackbarForCompleteUpdate()
		} else if (state.installStatus() == InstallStatus.INSTALLED) {
			// Detaches this listener from the activity's update manager once the update is
			// installed, so it stops receiving events.
			appUpdatedListener.activity.appUpdateManager.unregisterListener(this)
		} else {
			Log.e("UpdatedListener", "" + state.installStatus())
		}
	}
}
