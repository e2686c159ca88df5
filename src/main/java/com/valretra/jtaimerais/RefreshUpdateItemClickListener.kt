/*
 * Item click listener that stores the tapped row in the activity's actualpos, then passes the same
 * position to the activity's check.
 */
package com.valretra.jtaimerais

import android.view.View
import android.widget.AdapterView

internal class RefreshUpdateItemClickListener(private val refreshupdate: ChatPrivateActivity.refreshupdate) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		refreshupdate.activity.actualpos = position
		refreshupdate.activity.check(position)
	}
}
