/*
 * Does the same long-press toggle as MessageLongClickListener, but reaches the activity through
 * refreshupdate.activity. It clears the highlight on the row held in actualpos and stores the new
 * position. It then flips actions, either hiding copy and delete and showing report, or
 * highlighting the row and binding copy and delete to its message id and text.
 */
package com.valretra.jtaimerais

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

internal class RefreshUpdateLongClickListener(private val refreshupdate: ChatPrivateActivity.refreshupdate) : AdapterView.OnItemLongClickListener {
	override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, rowId: Long): Boolean {
		//Uncheck the last one
		val first = refreshupdate.activity.lv!!.firstVisiblePosition
		// Example: if the first visible position is 4 and there are 5 children, last is 8, so an
		// actualpos of 6 is child 2.
		val last = first + refreshupdate.activity.lv!!.childCount - 1
		if (refreshupdate.activity.actualpos in first..last) {
			refreshupdate.activity.lv!!.getChildAt(refreshupdate.activity.actualpos - first).findViewById<RelativeLayout>(R.id.bigbox).setBackgroundColor(Color.TRANSPARENT)
		} else {
			// If the old row is off screen, the adapter is asked for that position's view instead
			// of a visible child.
			refreshupdate.activity.lv!!.adapter.getView(refreshupdate.activity.actualpos, null, refreshupdate.activity.lv).findViewById<RelativeLayout>(R.id.bigbox).setBackgroundColor(Color.TRANSPARENT)
		}
		val layout = view.findViewById<RelativeLayout>(R.id.bigbox)
		refreshupdate.activity.actualpos = position
		// A true actions flag means the copy and delete buttons are currently shown, so this press
		// hides them.
		if (refreshupdate.activity.actions) {
			refreshupdate.activity.copybutton!!.visibility = View.GONE
			refreshupdate.activity.trashbutton!!.visibility = View.GONE
			refreshupdate.activity.report!!.visibility = View.VISIBLE
			layout.setBackgroundColor(Color.TRANSPARENT)
			refreshupdate.activity.actions = false
		} else {
			refreshupdate.activity.actions = true
			// The color string is ARGB, with alpha 0x25 over a near-black color.
			layout.setBackgroundColor(Color.parseColor("#25050505"))
			// The values are captured now, so later taps on copy or delete use this row's id and
			// text.
			val id = view.findViewById<TextView>(R.id.msgid).text.toString()
			val msg = view.findViewById<TextView>(R.id.messagec).text.toString()
			refreshupdate.activity.copybutton!!.visibility = View.VISIBLE
			refreshupdate.activity.trashbutton!!.visibility = View.VISIBLE
			refreshupdate.activity.report!!.visibility = View.GONE
			refreshupdate.activity.copybutton!!.setOnClickListener {
				val cm = refreshupdate.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				cm.setPrimaryClip(ClipData.newPlainText("text", msg))
				Toast.makeText(refreshupdate.activity, refreshupdate.activity.copymessage, Toast.LENGTH_LONG).show()
			}
			// Delete starts the activity's DelMessage with the id taken from the row's msgid view.
			refreshupdate.activity.trashbutton!!.setOnClickListener { refreshupdate.activity.DelMessage().execute(id) }
		}
		// Returning true tells the list that the long press was handled.
		return true
	}
}
