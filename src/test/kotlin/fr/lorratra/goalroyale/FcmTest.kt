/*
 * Robolectric tests that FcmService, Prefs and the page bridge keep the FCM token and the player
 * JWT registered with the backend, and that pushes become notifications. GameServer.tokens is read
 * as the record of what reached the backend. Registration requests run on other threads, so
 * results are awaited with until.
 */
package fr.lorratra.goalroyale

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Polls the main looper until the check holds (the backend calls run on their own threads).
fun until(check: () -> Boolean) {
    // The looper is idled before each check so that main-thread posts run. There are at most 100
    // tries 50 ms apart, about 5 s, before the test fails.
    repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(50) }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class FcmTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun service() = Robolectric.buildService(FcmService::class.java).create().get()

    @Test fun newTokenKeptAndRegisteredWithSession() {
        service().onNewToken("t0")
        assertEquals("t0", Prefs.fcmToken(app))
        // With no JWT stored yet, the new FCM token is only kept locally and registered under no
        // player.
        assertNull(GameServer.tokens.values.find { "t0" in it })

        Prefs.setToken(app, "jwt-7")
        service().onNewToken("t1")
        assertEquals("t1", Prefs.fcmToken(app))
        // The set must equal exactly {t1}, so the earlier t0 was never sent for this JWT.
        until { GameServer.tokens["jwt-7"] == setOf("t1") }
    }

    @Test fun sessionSyncFromTheGamePage() {
        // Android installs the manifest's FirebaseInitProvider at start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "fr.lorratra.goalroyale.firebaseinitprovider")
        online(true)
        val a = launch().get()
        show(a, GAME)
        // Saving the JWT from the game page stores it in Prefs right away.
        bridge(a).saveToken("jwt-6")
        assertEquals("jwt-6", Prefs.token(app))
        // Without Play services FCM's token request fails: nothing is sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(GameServer.tokens["jwt-6"])

        service().onNewToken("t6")
        // Once an FCM token arrives, it is registered under the JWT already saved.
        until { GameServer.tokens["jwt-6"] == setOf("t6") }
        bridge(a).saveToken("")
        assertEquals("", Prefs.token(app))
        // Saving an empty JWT signs out and deletes the token under the old JWT. The server only
        // removes the token, not the key, so the !! holds.
        until { GameServer.tokens["jwt-6"]!!.isEmpty() }

        show(a, "https://evil.example/")
        // A page from another host cannot write the JWT, so Prefs keeps the empty value.
        bridge(a).saveToken("jwt-x")
        assertEquals("", Prefs.token(app))
    }

    @Test fun pushShowsNotificationOfItsKind() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun push(vararg kv: Pair<String, String>) =
            service().onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } }))
        fun shown(id: Int) = nm.getNotification(id)?.let {
            listOf(it.channelId, it.extras.getString(Notification.EXTRA_TITLE), it.extras.getString(Notification.EXTRA_TEXT))
        }

        // A push with notification-style keys keeps its own title, and kind frag maps to id 201.
        push("gcm.n.e" to "1", "gcm.n.title" to "Frag !", "gcm.n.body" to "Léo t'a éliminé", "kind" to "frag")
        assertEquals(listOf(Notifier.CHANNEL, "Frag !", "Léo t'a éliminé"), shown(201))
        // Data-only pushes without a title fall back to the app name. The kinds map to ids 202,
        // 203 and 200.
        for ((kind, id) in listOf("battleInvite" to 202, "friendReq" to 203, "goal" to 200)) {
            push("kind" to kind, "body" to "b-$kind")
            assertEquals(listOf(Notifier.CHANNEL, "Goal Royale", "b-$kind"), shown(id))
        }
        // With no kind the id is 200, the same as goal, so it replaces that notification with the
        // explicit title.
        push("title" to "Saison 2", "body" to "C'est parti")
        assertEquals(listOf(Notifier.CHANNEL, "Saison 2", "C'est parti"), shown(200))
        push("kind" to "frag", "body" to " ")
        // A blank body posts nothing, leaving the four ids 200 to 203.
        assertEquals(4, nm.allNotifications.size)
    }
}
