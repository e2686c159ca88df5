/*
 * Sends a tap on a list row to the owning AssistanceChat's check method, passing the tapped
 * position and the row's view.
 */
package com.valretra.jtaimerais

import android.view.View
import android.widget.AdapterView

class AssistanceChatReloadprivateItemClickListener(private val reloadprivate: AssistanceChat.reloadprivate) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        reloadprivate.assistanceChat.check(position, view)
    }
}
