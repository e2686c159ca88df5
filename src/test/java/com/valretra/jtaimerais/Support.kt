package com.valretra.jtaimerais

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import library.DatabaseHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ReplacementServer

/** What the tests share: the replacement server, a member with a stored session, and waiting for the app's tasks. */
object Support {
    /** The replacement server, emptied; the app's package is signed, as an installed app's is (LoginActivity reads it). */
    fun server(): ReplacementServer {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("01"))
        // reset drops what an earlier test seeded.
        return ReplacementServer.start().also { it.reset() }
    }

    /** Seeds a member on the server; returns its iduser. gender "1" woman, "2" man. */
    fun member(server: ReplacementServer, name: String, gender: String = "1"): String =
        server.addAccount(name, "secret1", "$name@mail.example", gender, "01-01-1990", "fr", "Bretagne", "Rennes")

    /** Stores [iduser]'s session in the local user row, as a successful login does. */
    fun logIn(server: ReplacementServer, name: String, iduser: String) {
        val db = DatabaseHandler(RuntimeEnvironment.getApplication())
        // The starting row is added only once; after that it is updated, so a second logIn does
        // not add a row.
        if (db.userDetails[3] == null) db.addUserBegin("fr")
        db.updateUser("fr", name, "email", server.uid(iduser), iduser)
    }

    /** The extras that the screens pass each other for the logged-in member. */
    fun memberIntent(target: Class<out Activity>, server: ReplacementServer, name: String, iduser: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), target).putExtra("username", name).putExtra("iduser", iduser)
            .putExtra("uid", server.uid(iduser)).putExtra("getlangue", "fr").putExtra("mIsPremium", "0")

    /** Runs the main looper, letting background tasks end, until [done] holds (10 s at most). */
    fun waitUntil(done: () -> Boolean) {
        // Wall clock time: idleFor moves only the looper's clock, while background threads need
        // real time.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the posted tasks and moves the looper clock on 50 ms, so delayed posts fire
            // too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Waits for the next screen the app starts and returns its intent. */
    fun nextScreen(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call gives the next started
        // screen.
        waitUntil { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }
}
