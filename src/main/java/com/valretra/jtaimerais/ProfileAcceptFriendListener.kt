/*
 * Dialog click handler that sets the profile's friends field to 9, then runs addfriend().
 */
package com.valretra.jtaimerais

import android.content.DialogInterface

internal class ProfileAcceptFriendListener(
    private val profile: Profile
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        profile.friends = 9
        profile.addfriend().execute()
    }
}
