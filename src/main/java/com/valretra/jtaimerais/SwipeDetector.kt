package com.valretra.jtaimerais

import android.view.MotionEvent
import android.view.View
import android.widget.Adapter
import android.widget.ListView
import kotlin.math.abs

/**
 * The list's touch listener. It sees each touch before the list does, so the item click that the
 * list makes at the end of a gesture can ask what the gesture was: GetswipeID() is 0 for a tap, 2
 * for a swipe to the left, which shows the row's delete control (R.id.supprimer), and 1 for a
 * swipe to the right, which hides it again; neither swipe counts as a tap. GetPosition() is the
 * row the gesture started on. The adapter's rows are the list's rows, so the list alone finds them.
 */
class SwipeDetector(private val list: ListView?, adapter: Adapter) : View.OnTouchListener {
    private var swipeID = 0
    private var position = ListView.INVALID_POSITION
    private var downX = 0f
    private var downY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
            swipeID = 0
            // Taken at the down, so the up acts on the row the gesture started on, even if the
            // finger ends elsewhere.
            position = list!!.pointToPosition(downX.toInt(), downY.toInt())
        } else if (event.action == MotionEvent.ACTION_UP) {
            val dx = event.x - downX
            // A swipe must be mostly horizontal and longer than 50 dp: at density 2 that is more
            // than 100 px. Anything else stays a tap.
            if (position != ListView.INVALID_POSITION && abs(dx) > abs(event.y - downY)
                && abs(dx) > 50 * v.resources.displayMetrics.density) {
                swipeID = if (dx < 0) 2 else 1
                // getChildAt counts only the visible rows, hence the offset by the first visible
                // position.
                list!!.getChildAt(position - list.firstVisiblePosition).findViewById<View>(R.id.supprimer).visibility =
                    if (swipeID == 2) View.VISIBLE else View.GONE
            }
        }
        // The list still gets the touch, and makes the item click.
        return false
    }

    fun GetswipeID(): Int {
        return swipeID
    }

    fun GetPosition(): Int {
        return position
    }
}
