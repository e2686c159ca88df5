package com.valretra.jtaimerais

import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile, search, friend and block members of UserFunctions against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    private val uf = UserFunctions()

    @Test
    fun profileVisitShowsInSeenAndInTheVisitedMembersNotifications() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val uidB = server.uid(b)
        // Before any visit, the seen list is one row carrying only er.
        assertEquals("3", uf.getInfoForSeen("fr", uidB, "bob", b, "1")[0]["er"])

        // getInfoProfile itself records the visit that the lists below show.
        val profile = uf.getInfoProfile("fr", server.uid(a), a, b, "bob", "3")[0]
        assertEquals("0", profile["er"])
        assertEquals("bob", profile["ulotr"])

        val seen = uf.getInfoForSeen("fr", uidB, "bob", b, "1")
        assertEquals(listOf(a), seen.map { it["ilotr"] })
        assertEquals("alice", seen[0]["ulotr"])
        val notifications = uf.listNotifications("fr", uidB, b, 1)
        assertEquals(listOf("alice"), notifications.map { it["us"] })
        // The wording is the server's French one, since "fr" is asked.
        assertEquals("a visité votre profil", notifications[0]["c"])
    }

    @Test
    fun acceptedFriendRequestPutsEachInTheOthersFriendsList() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val uidA = server.uid(a)
        val uidB = server.uid(b)
        assertEquals("4", uf.getFriends("fr", uidA, "alice", a, "1")[0]["er"])

        // Alice asks and bob accepts; each side's checkfriends is read before and after.
        assertEquals(2, uf.addfriend(a, uidA, b, "1"))
        assertEquals(3, uf.checkfriends(a, uidA, b))
        assertEquals(2, uf.checkfriends(b, uidB, a))
        assertEquals(1, uf.addfriend(b, uidB, a, "2"))
        assertEquals(1, uf.checkfriends(a, uidA, b))

        assertEquals(listOf(b), uf.getFriends("fr", uidA, "alice", a, "1").map { it["ilotr"] })
        assertEquals(listOf(a), uf.getFriends("fr", uidB, "bob", b, "1").map { it["ilotr"] })
    }

    @Test
    fun blockedMemberIsListedAndCannotWriteUntilUnblocked() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val uidA = server.uid(a)
        assertEquals(12, uf.getblock(a, b, uidA))

        assertEquals("1", uf.blocknow(uidA, a, b, "1"))
        assertEquals(11, uf.getblock(a, b, uidA))
        assertEquals(listOf("bob"), uf.listBlocked("fr", uidA, a, 1).map { it["us"] })
        // While blocked, bob writing to alice answers "666".
        assertEquals("666", uf.sendmessage("fr", b, a, server.uid(b), "salut", "1", "1").getString("er"))

        assertEquals("2", uf.blocknow(uidA, a, b, "2"))
        assertEquals(12, uf.getblock(a, b, uidA))
        // With no one blocked, the list is one row carrying only er "222".
        assertEquals("222", uf.listBlocked("fr", uidA, a, 1)[0]["er"])
    }

    @Test
    fun searchPagesByTenAndFilterKeepsTheAskedSex() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val men = (1..3).map { "man$it" }
        val women = (1..8).map { "woman$it" }
        men.forEach { Support.member(server, it, "2") }
        women.forEach { Support.member(server, it, "1") }
        val uidA = server.uid(a)

        // 11 other members at 10 per page: page 1 holds 10 and nbPage is "2", page 2 holds 1;
        // alice is not listed.
        val page1 = uf.getInfoForSearch("fr", uidA, "alice", a, "1")
        assertEquals("0", page1[0]["er"])
        assertEquals("2", page1[0]["nbPage"])
        assertEquals(10, page1.size)
        val page2 = uf.getInfoForSearch("fr", uidA, "alice", a, "2")
        assertEquals(1, page2.size)
        assertEquals((men + women).toSet(), (page1 + page2).map { it["ulotr"] }.toSet())

        // Sex "2" is the men (Support.member's gender), and ages 18 to 99 include the seeded birth
        // year.
        val filtered = uf.GetFilter("fr", uidA, "alice", a, "1", "2", "18", "99", "fr", "*", "1", null)
        assertEquals(men.toSet(), filtered.map { it["ulotr"] }.toSet())
    }
}
