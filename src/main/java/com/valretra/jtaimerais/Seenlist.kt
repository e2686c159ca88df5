package com.valretra.jtaimerais

/** The members who visited the member's profile, listed as the friends are. */
class Seenlist : Friendslist() {
    /**
     * The only override; loading and rows come from Friendslist unchanged.
     */
    override val listTitle = R.string.action_seen
}
