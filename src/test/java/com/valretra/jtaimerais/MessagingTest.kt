/*
 * Checks UserFunctions' message calls against a replacement server that each test builds with
 * Support. sendmessage posts a message. getChatPrivate3 reads a conversation in full when its last
 * three arguments are 0, 0, -1, or polls onward from the finalid and sl of an earlier read.
 * DelMessage removes a message. Every read returns rows as maps, and their "er" field carries the
 * server's answer code.
 */
package com.valretra.jtaimerais

import library.UserFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message members of UserFunctions against the replacement server (the socket and the upload are
 *  tested through ChatPrivateActivity in ChatScreenTest). */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * One UserFunctions instance is shared by both tests, while each test makes its own server and
     * members.
     */
    private val uf = UserFunctions()

    @Test
    fun aMessageReachesTheOtherMembersPollAndIsMarkedRead() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val uidA = server.uid(a)
        val uidB = server.uid(b)
        assertEquals("0", uf.sendmessage("fr", a, b, uidA, "Bonjour Bob", "1", "1").getString("er"))
        // The sender's own read shows "lu" 0 because bob has not opened the conversation yet.
        assertEquals(listOf("0"), uf.getChatPrivate3("fr", a, uidA, "3", "bob", b, 0, 0, -1).map { it["lu"] })

        val opened = uf.getChatPrivate3("fr", b, uidB, "2", "alice", a, 0, 0, -1)
        assertEquals(listOf("Bonjour Bob"), opened.map { it["message"] })
        uf.sendmessage("fr", a, b, uidA, "Tu es là ?", "1", "1")
        // Resuming from the finalid and sl of bob's first read returns only the message sent after
        // it.
        val poll = uf.getChatPrivate3("fr", b, uidB, "2", "alice", a,
            opened[0]["finalid"]!!.toInt(), 0, opened[0]["sl"]!!.toInt())
        assertEquals("0", poll[0]["er"])
        assertEquals(listOf("Tu es là ?"), poll.map { it["message"] })
        assertEquals(a, poll[0]["senderid"])

        // A's reload after its last message: nothing new, but both messages are now read (789, sl 2).
        val reload = uf.getChatPrivate3("fr", a, uidA, "3", "bob", b, poll[0]["finalid"]!!.toInt(), 0, 0)
        assertEquals("789", reload[0]["er"])
        assertEquals("2", reload[0]["sl"])
        assertEquals(listOf("1", "1"), reload.map { it["lu"] })
    }

    @Test
    fun onlyTheSenderDeletesAMessage() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val uidA = server.uid(a)
        val uidB = server.uid(b)
        uf.sendmessage("fr", a, b, uidA, "Bonjour Bob", "1", "1")
        val id = uf.getChatPrivate3("fr", b, uidB, "2", "alice", a, 0, 0, -1)[0]["msgid"]

        // bob is the recipient, so his DelMessage returns 0 and his next read still answers "0"
        // with the message.
        assertEquals(0, uf.DelMessage(uidB, b, id))
        assertEquals("0", uf.getChatPrivate3("fr", b, uidB, "2", "alice", a, 0, 0, -1)[0]["er"])
        assertEquals(1, uf.DelMessage(uidA, a, id))
        // Once alice, the sender, deletes it, the same read answers "3" instead of a message row.
        assertEquals("3", uf.getChatPrivate3("fr", b, uidB, "2", "alice", a, 0, 0, -1)[0]["er"])
    }
}
