/*
 * Runnable with an empty run method, so running or posting it does nothing.
 */
package com.valretra.jtaimerais

class AssistanceChatUploadFileNoOpRunnable : Runnable {
    override fun run() {
    }
}
