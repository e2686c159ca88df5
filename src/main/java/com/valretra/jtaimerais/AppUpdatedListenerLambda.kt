/*
 * A zero-argument factory that builds an install-state listener bound to the dashboard activity it
 * holds.
 */
package com.valretra.jtaimerais

import kotlin.jvm.functions.Function0

class AppUpdatedListenerLambda(val activity: DashboardActivity): Function0<AppUpdatedInstallStateListener>{
	override fun invoke(): AppUpdatedInstallStateListener {
		return AppUpdatedInstallStateListener(this)
	}
}
