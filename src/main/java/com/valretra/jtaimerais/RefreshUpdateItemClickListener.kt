package com.valretra.jtaimerais

import android.view.View
import android.widget.AdapterView

internal class RefreshUpdateItemClickListener(private val refreshupdate: ChatPrivateActivity.refreshupdate) : AdapterView.OnItemClickListener {
    override fun onItemClick(arg0: AdapterView<*>, arg1: View, arg2: Int, arg3: Long) {
		// Position is stored before check runs, matching the long-click listeners' use of
		// actualpos.
		refreshupdate.activity.actualpos = arg2
		refreshupdate.activity.check(arg2)
	}
}
