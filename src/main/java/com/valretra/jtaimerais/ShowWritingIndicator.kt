/*
 * Runnable that makes the activity's iswriting view visible and starts the activity's animblink
 * animation on it, reached through the listener.
 */
package com.valretra.jtaimerais

import android.view.View

internal class ShowWritingIndicator(private val listener: ChatPrivateActivity.EchoWebSocketListener) : Runnable {
	override fun run() {
		val image = listener.activity.iswriting!!
		image.visibility = View.VISIBLE
		image.startAnimation(listener.activity.animblink)
	}
}
