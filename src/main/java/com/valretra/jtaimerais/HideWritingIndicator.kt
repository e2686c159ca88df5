/*
 * Runnable that hides the activity's iswriting view and stops its animation, reaching the activity
 * through the listener.
 */
package com.valretra.jtaimerais

import android.view.View

internal class HideWritingIndicator(private val listener: ChatPrivateActivity.EchoWebSocketListener) : Runnable {
	override fun run() {
		val image = listener.activity.iswriting!!
		image.visibility = View.GONE
		image.clearAnimation()
	}
}
