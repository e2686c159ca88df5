/*
 * Records the tapped row of the private chat list as the activity's current position, then asks
 * the activity to check that same position.
 */
package com.valretra.jtaimerais

import android.view.View
import android.widget.AdapterView
import com.valretra.jtaimerais.ChatPrivateActivity.reloadprivate

class ReloadprivateOnItemClickListener(private val reloadprivate: reloadprivate): AdapterView.OnItemClickListener{

	override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		reloadprivate.activity.actualpos = position
		reloadprivate.activity.check(position)
	}
}
