/*
 * Keeps the backend informed of this device's push token, linked to the session token stored in
 * Prefs. syncCurrent fetches the current token from Firebase, stores it and passes it to register.
 * register and unregister both go through post, which sends the push token in a JSON body with the
 * session as a bearer credential. Each send runs on its own background thread and swallows
 * failures, so callers get no result.
 */
package fr.lorratra.goalroyale

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Enregistre / supprime le jeton FCM de l'app auprès du backend.
 */
object FcmReg {
    private const val API = "https://backend.example/api/groyale/fcm-token"
    private const val API_DEL = "https://backend.example/api/groyale/fcm-token/delete"

    fun syncCurrent(ctx: Context) {
        // With no stored session, the Firebase lookup is skipped, since register would drop the
        // token anyway.
        if (Prefs.token(ctx).isBlank()) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
            if (t.isSuccessful) {
                val tok = t.result ?: return@addOnCompleteListener
                Prefs.setFcmToken(ctx, tok)
                register(ctx, tok)
            }
        }
    }

    fun register(ctx: Context, fcmToken: String) {
        val sess = Prefs.token(ctx)
        if (sess.isBlank() || fcmToken.isBlank()) return
        post(API, sess, fcmToken)
    }

    fun unregister(ctx: Context, session: String) {
        val tok = Prefs.fcmToken(ctx)
        // The session comes from the caller rather than Prefs; a blank session or no stored push
        // token sends nothing.
        if (session.isBlank() || tok.isBlank()) return
        post(API_DEL, session, tok)
    }

    private fun post(url: String, session: String, fcmToken: String) {
        // The network call runs off the calling thread and is never retried.
        Thread {
            var c: HttpURLConnection? = null
            try {
                c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 12_000
                c.readTimeout = 12_000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Authorization", "Bearer $session")
                c.outputStream.use {
                    it.write(JSONObject().put("token", fcmToken).toString().toByteArray(Charsets.UTF_8))
                }
                // Reading the response code makes HttpURLConnection complete the request; the
                // value itself is discarded.
                c.responseCode // déclenche l'envoi
            } catch (_: Exception) {
                // best-effort
            } finally { c?.disconnect() }
        }.start()
    }
}
