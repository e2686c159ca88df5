/*
 * Dialog click handler that sets the profile's friends field to 8, then runs addfriend().
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

internal class ProfileRejectFriendListener(
    private val profile: Profile
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        profile.friends = 8
        profile.addfriend().execute()
    }
}
