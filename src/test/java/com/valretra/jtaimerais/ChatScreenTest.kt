/*
 * Drives the chat screens end to end in Robolectric against the replacement server: private chat
 * with typing signals, blocking, copy and delete, media playback, picture sending, the online
 * members list, and the support desk with its polling. Tests seed members and open screens the way
 * the app does: openChat builds ChatPrivateActivity's extras from getChatPrivate3, and openSupport
 * goes through Assistance. Background work reaches the views only after Support.waitUntil. Peer
 * holds a second member's chat socket, so frames can be sent and watched from the other side.
 * bobsView reads the conversation as the server returns it to bob, and polls counts support
 * requests by hooking the default CookieHandler.
 */
package com.valretra.jtaimerais

import android.Manifest.permission
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.net.CookieHandler
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import library.UserFunctions
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import stubs.server.ReplacementServer

/** The chat jobs through their screens: private chat, online members list, support desk. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * A single UserFunctions serves all tests, both to seed messages directly on the server and to
     * read conversations back.
     */
    private val uf = UserFunctions()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun privateChatSendsTheMessageAndTypingTravelsBothWays() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // bob's socket is opened before alice's chat, and the wait below needs both sides
        // connected before typing starts.
        val bob = Peer(server, b)
        val chat = openChat(server, "alice", a, "bob", b)
        Support.waitUntil { chat.isConnected && bob.loggedIn() }

        val input = chat.findViewById<EditText>(R.id.sendchat)
        // Setting text alone, with no send, makes the chat emit the "*it*" frame that bob then
        // receives. bob sends the same frame back, and alice's iswriting view becomes visible.
        input.setText("Bonjour Bob")
        Support.waitUntil { bob.got(a, "*it*") }
        bob.send(a, "*it*")
        Support.waitUntil { chat.findViewById<View>(R.id.iswriting).visibility == View.VISIBLE }

        val send = chat.findViewById<View>(R.id.sendb)
        assertEquals(View.VISIBLE, send.visibility)
        // One send must do three things: clear the input, add the row, store the message for bob,
        // and deliver it to bob's socket.
        send.performClick()
        Support.waitUntil { texts(chat.listView, R.id.messagec) == listOf("Bonjour Bob") }
        assertEquals("", input.text.toString())
        assertEquals(listOf("Bonjour Bob"), bobsView(server, a, b).map { it["message"] })
        Support.waitUntil { bob.got(a, "Bonjour Bob") }
        bob.close()
    }

    @Test
    fun aSenderBlockedByTheOtherMemberIsToldAndNothingIsSent() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // bob blocks alice from his side before she opens the chat.
        uf.blocknow(server.uid(b), b, a, "1")
        val chat = openChat(server, "alice", a, "bob", b)
        // The terms dialog is kept so that the wait below can tell when a newer dialog has
        // appeared.
        val terms = ShadowAlertDialog.getLatestAlertDialog()

        val input = chat.findViewById<EditText>(R.id.sendchat)
        input.setText("Bonjour Bob")
        // The keyboard's done action is used here instead of the send button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Support.waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== terms }
        assertEquals("bob ne souhaite pas recevoir vos messages.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // When nothing was stored, bob's load returns a single row whose "er" is "3".
        assertEquals("3", bobsView(server, a, b)[0]["er"])
    }

    @Test
    fun longPressOnOwnMessageCopiesItAndDeletesIt() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // One message goes each way, so row 0 is alice's own message.
        uf.sendmessage("fr", a, b, server.uid(a), "Salut Bob", "1", "1")
        uf.sendmessage("fr", b, a, server.uid(b), "Coucou Alice", "1", "1")
        val chat = openChat(server, "alice", a, "bob", b)
        val list = chat.listView
        Support.waitUntil { list.childCount == 2 }

        // Long-pressing alice's own row shows both the copy button and the trash button.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        val copy = chat.findViewById<View>(R.id.copybutton)
        val delete = chat.findViewById<View>(R.id.trashbutton)
        assertEquals(View.VISIBLE, copy.visibility)
        assertEquals(View.VISIBLE, delete.visibility)
        copy.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Salut Bob", clipboard.primaryClip!!.getItemAt(0).text.toString())

        delete.performClick()
        // The deleted row's text is replaced by the deletethismess string, and the server keeps
        // only bob's message.
        Support.waitUntil { texts(list, R.id.messagec)[0] == chat.getString(R.string.deletethismess) }
        assertEquals(listOf("Coucou Alice"), bobsView(server, a, b).map { it["message"] })
    }

    @Test
    fun tappingThePartnersPictureBeforeTheTermsAreAcceptedLeavesTheChatOpen() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val chat = openChat(server, "alice", a, "bob", b, accept = false)
        chat.findViewById<EditText>(R.id.sendchat).setText("Bonjour Bob")
        chat.findViewById<View>(R.id.sendb).performClick()
        chat.findViewById<View>(R.id.imgchat).performClick()
        // Once the spinner stops, the sleep and the idle let any late callback run before the
        // check that it stayed INVISIBLE.
        Support.waitUntil { chat.findViewById<View>(R.id.progressBar1).visibility != View.VISIBLE }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, chat.findViewById<View>(R.id.progressBar1).visibility)
    }

    @Test
    fun videoAndAudioMessagesPlayOneAfterAnother() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // Each body is an 11-character kind marker followed by the file name. For example,
        // "*|*audio*|*a1.mp3".drop(11) gives "a1.mp3".
        val files = listOf("*|*video*|*v1.mp4", "*|*video*|*v2.mp4", "*|*audio*|*a1.mp3", "*|*audio*|*a2.mp3")
        for (f in files) uf.sendmessage("fr", b, a, server.uid(b), f, "1", "1")
        // Only the two audio files get MediaInfo (5000 ms) so that ShadowMediaPlayer can prepare
        // them; the videos go to the VideoView.
        for (f in files.drop(2)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
            "https://chat.example/users/emails/profiles/" + f.drop(11)), ShadowMediaPlayer.MediaInfo(5000, 0))
        val players = ArrayList<MediaPlayer>()
        // Every MediaPlayer the app creates is recorded, so the states can be compared after the
        // audio rows are played.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val list = openChat(server, "alice", a, "bob", b).listView
        Support.waitUntil { list.count == 4 && list.childCount > 1 }
        // ListView children exist only for laid-out rows, so an adapter position becomes a child
        // index by subtracting firstVisiblePosition.
        val play = { row: Int ->
            list.getChildAt(row - list.firstVisiblePosition).findViewById<View>(R.id.playaudio).performClick() }

        play(0)
        play(1)
        // After v1 and then v2 are played, the shared VideoView holds v2 in the START state.
        val video = shadowOf(list.rootView.findViewById<VideoView>(R.id.videoView))
        assertEquals("https://chat.example/users/emails/profiles/v2.mp4", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // This scroll lays out rows 2 and 3 before their buttons are clicked.
        list.scrollListBy(1000)
        play(2)
        play(3)
        // After a1 and then a2, every player except the last has reached END and only the last is
        // STARTED, so one sound plays at a time.
        assertEquals(players.size - 1, players.count { shadowOf(it).state == ShadowMediaPlayer.State.END })
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
    }

    @Test
    fun aPictureRowShowsItsPictureWhenTheListScrolls() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // Ten audio rows come first, so the two pictures fall at positions 10 and 11, below the
        // first screen.
        for (i in 1..10) uf.sendmessage("fr", b, a, server.uid(b), "*|*audio*|*a$i.mp3", "1", "1")
        for (i in 1..2) uf.sendmessage("fr", b, a, server.uid(b), "*|*image*|*p$i.jpg", "1", "1")
        val list = openChat(server, "alice", a, "bob", b).listView
        Support.waitUntil { list.childCount > 0 }
        // Forty 50-pixel scrolls reach the bottom. Position 11 is the second picture row, whose
        // view may be reused from an audio row.
        repeat(40) { list.scrollListBy(50) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(11, list.lastVisiblePosition)
        assertEquals(View.VISIBLE, list.getChildAt(list.childCount - 1).findViewById<View>(R.id.sentimg).visibility)
    }

    @Test
    fun aPictureFromTheGalleryIsUploadedStoredAndServedBack() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        val chat = openChat(server, "alice", a, "bob", b)
        // Permissions are granted before the add-image tap so that the chat can go on to the
        // picker.
        shadowOf(app).grantPermissions(permission.CAMERA, permission.RECORD_AUDIO, permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
        // Small fixed content written to the cache; the last assertion compares it byte for byte
        // with what the server serves back.
        val bytes = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 13, 10, -1, -39)
        val picture = File(app.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        // Registers Gallery under the authority used in the result URI below, so the app's query
        // on that URI reaches it.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery.example")

        chat.findViewById<View>(R.id.addimage).performClick()
        // Choosing the dialog's first item starts the activity whose result is answered next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pick = shadowOf(chat).nextStartedActivityForResult
        // The returned URI's path is the cached file's path, which Gallery gives back in the DATA
        // column.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://gallery.example" + picture.path)))
        Support.waitUntil { chat.listView.childCount == 1 }

        assertEquals(View.VISIBLE, chat.listView.getChildAt(0).findViewById<View>(R.id.boxui).visibility)
        val message = bobsView(server, a, b)[0]["message"]!!
        // The stored body starts with the image marker, and the rest is the file name under which
        // the server keeps the upload.
        assertEquals("*|*image*|*", message.take(11))
        assertArrayEquals(bytes, URL("https://www.chatapp.example/users/emails/profiles/" + message.drop(11)).readBytes())
    }

    @Test
    fun chatListsTheMembersOnlineAndOpensTheConversation() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val b = Support.member(server, "bob", "2")
        // carl has no Peer, so only bob is online and only bob is listed.
        Support.member(server, "carl", "2")
        val bob = Peer(server, b)
        Support.waitUntil { bob.loggedIn() }
        Support.logIn(server, "alice", a)
        val list = Robolectric.buildActivity(Chat::class.java,
            Support.memberIntent(Chat::class.java, server, "alice", a)).setup().get().listView
        Support.waitUntil { list.childCount > 0 }
        assertEquals(listOf("bob"), texts(list, R.id.usernamei))

        // A click opens ChatPrivateActivity with bob's id as idchat.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val next = Support.nextScreen()
        assertEquals(ChatPrivateActivity::class.java.name, next.component!!.className)
        assertEquals(b, next.getStringExtra("idchat"))
        val chat = Robolectric.buildActivity(ChatPrivateActivity::class.java, next).setup().get()
        assertEquals("bob", chat.findViewById<TextView>(R.id.usernamem).text.toString())
        bob.close()
    }

    @Test
    fun aMemberOnlineWithoutAConversationShowsNoMessageWhenTheListScrolls() {
        val server = Support.server()
        val a = Support.member(server, "alice")
        val peers = (1..10).map {
            val id = Support.member(server, "m$it", "2")
            // Only the first eight of the ten online members have written to alice.
            if (it <= 8) uf.sendmessage("fr", id, a, server.uid(id), "Salut $it", "1", "1")
            Peer(server, id)
        }
        Support.waitUntil { peers.all { it.loggedIn() } }
        Support.logIn(server, "alice", a)
        val list = Robolectric.buildActivity(Chat::class.java,
            Support.memberIntent(Chat::class.java, server, "alice", a)).setup().get().listView
        Support.waitUntil { list.childCount > 0 }
        // The last of the ten rows must show empty message text, even when its view is reused from
        // a row that had a message.
        repeat(20) { list.scrollListBy(200) }
        assertEquals(9, list.lastVisiblePosition)
        assertEquals("", texts(list, R.id.messagei).last())
        peers.forEach { it.close() }
    }

    @Test
    fun aMessageToTheSupportDeskReachesTheAdministrator() {
        val server = Support.server()
        val admin = Support.member(server, "admin")
        val a = Support.member(server, "alice")
        Support.logIn(server, "alice", a)
        val desk = Robolectric.buildActivity(Assistance::class.java,
            Support.memberIntent(Assistance::class.java, server, "alice", a)).setup().get().listView
        Support.waitUntil { desk.childCount > 0 }
        // alice's desk lists the "admin" member as her contact.
        assertEquals(listOf("admin"), texts(desk, R.id.username))

        desk.performItemClick(desk.getChildAt(0), 0, 0)
        val next = Support.nextScreen()
        assertEquals(AssistanceChat::class.java.name, next.component!!.className)
        val chat = Robolectric.buildActivity(AssistanceChat::class.java, next).setup().get()
        chat.findViewById<EditText>(R.id.sendchat).setText("Comment changer ma photo ?")
        chat.findViewById<View>(R.id.sendb).performClick()
        Support.waitUntil {
            // The conversation shows the welcome line first, then alice's message.
            texts(chat.listView, R.id.messagec) == listOf("Bienvenue ! Le support vous répond ici.", "Comment changer ma photo ?")
        }

        val adminsDesk = Robolectric.buildActivity(Assistance::class.java,
            Support.memberIntent(Assistance::class.java, server, "admin", admin)).setup().get().listView
        Support.waitUntil { adminsDesk.childCount > 0 }
        // The admin's desk lists alice with her message as the content.
        assertEquals(listOf("alice"), texts(adminsDesk, R.id.username))
        assertEquals(listOf("Comment changer ma photo ?"), texts(adminsDesk, R.id.content))
    }

    @Test
    fun theSupportDeskLoadsTheNextConversationsAtTheBottomOfItsList() {
        val server = Support.server()
        val admin = Support.member(server, "admin")
        // Twelve members each get a support conversation, and the desk lists them newest first,
        // m12 down to m1.
        val names = (1..12).map { "m$it" }.onEach { Support.member(server, it) }
        Support.logIn(server, "admin", admin)
        val desk = Robolectric.buildActivity(Assistance::class.java,
            Support.memberIntent(Assistance::class.java, server, "admin", admin)).setup().get().listView
        Support.waitUntil { desk.childCount > 0 }
        // Selecting row 9 reaches the bottom of the first ten rows, which must load more.
        // adapter.getView then reads every row, including rows off screen.
        desk.setSelection(9)
        Support.waitUntil { desk.adapter.count > 10 }
        assertEquals(names.reversed(), (0 until desk.adapter.count).map {
            desk.adapter.getView(it, null, desk).findViewById<TextView>(R.id.username).text.toString()
        })
    }

    @Test
    fun theSupportChatPollsOnceEvenAfterSeveralMessagesAreReadAndStopsWhenLeftDuringASend() {
        val server = Support.server()
        val admin = Support.member(server, "admin")
        val a = Support.member(server, "alice")
        // Two questions are sent from alice to the admin before she opens the chat.
        repeat(2) { uf.sendassis("fr", a, admin, server.uid(a), "Question $it", "", "") }
        val chat = openSupport(server, "alice", a)
        // The administrator reads both questions: the next poll refreshes the chat, and polling goes on once a period.
        uf.getChatAssistance("fr", admin, server.uid(admin), "3", "alice", a, 0, 0, -1)
        // The first period is taken up by the refresh. Counting from the next one, two periods
        // must give exactly two requests.
        polls(1)
        assertEquals(2, polls(2))

        chat.get().findViewById<EditText>(R.id.sendchat).setText("Merci")
        chat.get().findViewById<View>(R.id.sendb).performClick()
        chat.pause().stop() // alice leaves while the message is on its way: nothing polls after it
        // The wait ends when the send has finished; after that, two periods must give no request
        // at all.
        Support.waitUntil { chat.get().findViewById<View>(R.id.progressBar1).visibility == View.INVISIBLE }
        assertEquals(0, polls(2))
    }

    /** Opens [me]'s conversation with [other] as Chat and Profile do (getChatPrivate3, then these extras), and
     *  accepts the terms as a member does on the first chat (Support.logIn leaves them not accepted), or with
     *  [accept] false cancels them. */
    private fun openChat(server: ReplacementServer, name: String, me: String, otherName: String, other: String,
            accept: Boolean = true): ChatPrivateActivity {
        // Logs the member in first, so that the stored session matches [me].
        Support.logIn(server, name, me)
        val uid = server.uid(me)
        // Row 0 supplies the titre, photo, idchat and reponse extras, and the whole list is passed
        // as contactList.
        val list = uf.getChatPrivate3("fr", me, uid, "3", otherName, other, 0, 0, -1)
        val first = list[0]
        val intent = Intent(app, ChatPrivateActivity::class.java).putExtra("titre", first["titre"])
            .putExtra("photo", first["photo"]).putExtra("idchat", first["idchat"]).putExtra("reponse", first["reponse"])
            .putExtra("username", name).putExtra("getlangue", "fr").putExtra("iduser", me).putExtra("uid", uid)
            .putExtra("contactList", list)
        val chat = Robolectric.buildActivity(ChatPrivateActivity::class.java, intent).setup().get()
        val terms = ShadowAlertDialog.getLatestAlertDialog()
        // The first dialog must be the terms dialog. It is accepted with its positive button or
        // cancelled.
        assertEquals(chat.getString(R.string.terms), shadowOf(terms).message.toString())
        if (accept) terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else terms.cancel()
        // The looper is drained so the dialog's outcome is handled before the chat is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return chat
    }

    /** Opens [me]'s support conversation from the support desk, as a member does. */
    private fun openSupport(server: ReplacementServer, name: String, me: String): ActivityController<AssistanceChat> {
        Support.logIn(server, name, me)
        val desk = Robolectric.buildActivity(Assistance::class.java,
            Support.memberIntent(Assistance::class.java, server, name, me)).setup().get().listView
        Support.waitUntil { desk.childCount > 0 }
        desk.performItemClick(desk.getChildAt(0), 0, 0)
        // Support.nextScreen gives the intent that Assistance started on the item click.
        return Robolectric.buildActivity(AssistanceChat::class.java, Support.nextScreen()).setup()
    }

    /** How many support conversation requests the app sends in [ticks] polling periods (10 s each, push off). */
    private fun polls(ticks: Int): Int {
        val asked = AtomicInteger()
        // Twenty 50 ms sleeps, each followed by an idle, take about a second and let background
        // replies post back to the main thread.
        val settle = { repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        settle()
        CookieHandler.setDefault(object : CookieHandler() {
            override fun get(uri: URI, headers: Map<String, List<String>>): Map<String, List<String>> {
                // A request counts when its path ends in /assischat and it asks the default
                // CookieHandler for cookies; an empty map adds no cookie.
                if (uri.path.endsWith("/assischat")) asked.incrementAndGet()
                return emptyMap()
            }

            override fun put(uri: URI, headers: Map<String, List<String>>) {}
        })
        try {
            // idleFor moves the main looper's clock forward by one 10-second polling period.
            repeat(ticks) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); settle() }
        } finally {
            // The handler is reset, so requests outside this window are not counted.
            CookieHandler.setDefault(null)
        }
        return asked.get()
    }

    /** The conversation as bob (b) loads it from the server. */
    private fun bobsView(server: ReplacementServer, a: String, b: String) =
        uf.getChatPrivate3("fr", b, server.uid(b), "2", "alice", a, 0, 0, -1)

    /**
     * Reads only the laid-out children, not every row in the adapter.
     */
    private fun texts(list: ListView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** The other member's app holding the chat socket, opened as ChatPrivateActivity opens it (URL, login frame). */
    private class Peer(server: ReplacementServer, id: String) : WebSocketListener() {
        /**
         * OkHttp's listener thread adds frames while the test thread reads them in waitUntil, so
         * the list must allow concurrent use.
         */
        private val frames = CopyOnWriteArrayList<JSONObject>()
        /**
         * The socket opens in the constructor, so frames can arrive as soon as a Peer exists.
         */
        private val socket = OkHttpClient().newWebSocket(Request.Builder()
            .url("wss://chat.example/wss/?room=isn_jtaimerais&website=jtaimerais&userid=$id&uid=${server.uid(id)}")
            .build(), this)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The login frame is sent on open; loggedIn then waits for the server's connectionId
            // frame.
            webSocket.send(JSONObject().put("type", "login").put("data", JSONObject().put("a", 1)).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(JSONObject(text))
        }

        fun loggedIn() = frames.any { it.getString("type") == "connectionId" }

        /** Whether a chat_message with [message] arrived from member [from] (its connectionId). */
        fun got(from: String, message: String) = frames.any {
            // Senders are identified by a connectionId of "jtaimerais" followed by the member id.
            it.getString("type") == "chat_message" && it.getJSONObject("data").getString("connectionId") ==
                "jtaimerais$from" && it.getJSONObject("data").getString("message") == message
        }

        fun send(to: String, message: String) = socket.send(JSONObject().put("type", "chat_message").put("data",
            JSONObject().put("connectionId", "jtaimerais$to").put("OtherUserId", to).put("message", message)).toString())

        /**
         * 1000 is the WebSocket normal-closure code.
         */
        fun close() = socket.close(1000, null)
    }
}

/** The device's gallery: answers a picked picture's file path in MediaStore's DATA column. */
private class Gallery : ContentProvider() {
    /**
     * Returning true marks the provider as ready to be queried.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
            sortOrder: String?): Cursor = MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.path)) }

    /**
     * The gallery test only queries, so type, insert, delete and update do nothing.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
