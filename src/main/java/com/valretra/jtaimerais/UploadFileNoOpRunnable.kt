/*
 * A shared Runnable whose run body is empty, so it does nothing.
 */
package com.valretra.jtaimerais

object UploadFileNoOpRunnable : Runnable {
	override fun run() {}
}
