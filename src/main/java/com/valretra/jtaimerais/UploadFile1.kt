package com.valretra.jtaimerais

/**
 * Runs nothing; posting it to a handler or thread has no effect.
 */
class UploadFile1 : Runnable {
    override fun run() {
    }
}
