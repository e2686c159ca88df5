/*
 * Toggles a per-row action mode on long press in the private chat list. It first clears the
 * highlight on the previously stored row, records the new position, then flips the activity's
 * actions flag: one branch hides copy and delete and shows report, the other highlights the row
 * and binds copy and delete to its message.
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
import com.valretra.jtaimerais.ChatPrivateActivity.reloadprivate

class ReloadprivateOnItemLongClickListener(private val reloadprivate: reloadprivate): AdapterView.OnItemLongClickListener{

	override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
		// Clear the highlight of the previously selected row
		val first = reloadprivate.activity.lv!!.firstVisiblePosition
		// Attached rows span first..last; with first 10 and 6 children that is 10..15.
		val last = first + reloadprivate.activity.lv!!.childCount -1
		if (reloadprivate.activity.actualpos in first..last) {
			// A visible row is found by its offset, so position 12 maps to child 2.
			val bigbox2 = reloadprivate.activity.lv!!.getChildAt(reloadprivate.activity.actualpos-first)
					.findViewById<RelativeLayout>(R.id.bigbox)
			bigbox2.setBackgroundColor(Color.TRANSPARENT)
		} else {
			// A row outside that span has no child view, so its view is requested from the adapter
			// instead.
			val bigbox2 = reloadprivate.activity.lv!!
					.adapter.getView(reloadprivate.activity.actualpos, null, reloadprivate.activity.lv)
					.findViewById<RelativeLayout>(R.id.bigbox)
			bigbox2.setBackgroundColor(Color.TRANSPARENT)
		}
		val bigbox = view.findViewById<RelativeLayout>(R.id.bigbox)
		reloadprivate.activity.actualpos = position
		// A true flag means the buttons are showing, so this press hides them whichever row was
		// pressed.
		if (reloadprivate.activity.actions) {
			reloadprivate.activity.copybutton!!.visibility = View.GONE
			reloadprivate.activity.trashbutton!!.visibility = View.GONE
			reloadprivate.activity.report!!.visibility = View.VISIBLE
			bigbox.setBackgroundColor(Color.TRANSPARENT)
			reloadprivate.activity.actions = false
		} else {
			reloadprivate.activity.actions = true
			bigbox.setBackgroundColor(Color.parseColor("#25050505"))
			// Id and text are captured now so the handlers below act on this row's message.
			val msgid = view.findViewById<TextView>(R.id.msgid)
			val msgid1 = msgid.text.toString()
			val messagec = view.findViewById<TextView>(R.id.messagec)
			val msgcontent = messagec.text.toString()
			reloadprivate.activity.copybutton!!.visibility = View.VISIBLE
			reloadprivate.activity.trashbutton!!.visibility = View.VISIBLE
			reloadprivate.activity.report!!.visibility = View.GONE
			reloadprivate.activity.copybutton!!.setOnClickListener(object: View.OnClickListener {
				override fun onClick(view: View) {
					val clipboard = reloadprivate.activity.getSystemService(
							Context.CLIPBOARD_SERVICE) as ClipboardManager
					val clip = ClipData.newPlainText("text", msgcontent)
					clipboard.primaryClip = clip
					Toast.makeText(reloadprivate.activity, reloadprivate.activity.copymessage,
							Toast.LENGTH_LONG).show()
				}
			})
			reloadprivate.activity.trashbutton!!.setOnClickListener(object: View.OnClickListener {
				override fun onClick(view: View) {
					reloadprivate.activity.DelMessage().execute(msgid1)
				}
			})
		}
		// Returning true consumes the long press.
		return true
	}
}
