/*
 * Handles long presses on the activity's message list. Each press first clears the highlight on
 * the row stored in actualpos, then stores the pressed position. It then toggles the actions flag:
 * either it hides the copy and delete buttons and shows report, or it highlights the pressed row
 * and wires copy and delete to that message.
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

internal class MessageLongClickListener(private val activity: ChatPrivateActivity) : AdapterView.OnItemLongClickListener {
	override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, rowId: Long): Boolean {
		//Uncheck the last one
		val first = activity.lv!!.firstVisiblePosition
		// Range example: firstVisiblePosition 10 with 6 child views gives last 15, so an actualpos
		// of 12 maps to child index 2.
		val last = first + activity.lv!!.childCount - 1
		if (activity.actualpos in first..last) {
			activity.lv!!.getChildAt(activity.actualpos - first).findViewById<RelativeLayout>(R.id.bigbox).setBackgroundColor(Color.TRANSPARENT)
		} else {
			activity.lv!!.adapter.getView(activity.actualpos, null, activity.lv).findViewById<RelativeLayout>(R.id.bigbox).setBackgroundColor(Color.TRANSPARENT)
		}
		val layout = view.findViewById<RelativeLayout>(R.id.bigbox)
		activity.actualpos = position
		// When actions is true, copy and delete are showing, so any further long press closes them
		// again.
		if (activity.actions) {
			activity.copybutton!!.visibility = View.GONE
			activity.trashbutton!!.visibility = View.GONE
			activity.report!!.visibility = View.VISIBLE
			layout.setBackgroundColor(Color.TRANSPARENT)
			activity.actions = false
		} else {
			activity.actions = true
			if (layout != null) {
				// The color string is ARGB, so alpha 0x25 gives a faint dark tint.
				layout.setBackgroundColor(Color.parseColor("#25050505"))
			}
			// The id and text are read at press time, so the handlers below keep acting on this
			// row's values.
			val id = view.findViewById<TextView>(R.id.msgid).text.toString()
			val msg = view.findViewById<TextView>(R.id.messagec).text.toString()
			activity.copybutton!!.visibility = View.VISIBLE
			activity.trashbutton!!.visibility = View.VISIBLE
			activity.report!!.visibility = View.GONE
			// Each long press replaces the click listeners on the shared copy and delete buttons.
			activity.copybutton!!.setOnClickListener {
				val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
				cm.setPrimaryClip(ClipData.newPlainText("text", msg))
				Toast.makeText(activity, activity.copymessage, Toast.LENGTH_LONG).show()
			}
			activity.trashbutton!!.setOnClickListener { activity.DelMessage().execute(id) }
		}
		// Returning true marks the long press as consumed.
		return true
	}
}
