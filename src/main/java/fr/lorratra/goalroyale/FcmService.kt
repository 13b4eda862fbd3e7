package fr.lorratra.goalroyale

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Reçoit les pushes FCM (frags / duels / invitations d'amitié) et les restitue
 * via la notification système locale. Rotation du jeton → ré-enregistrement côté backend.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Stored even without a session; register then returns early, and syncCurrent sends it
        // after login.
        Prefs.setFcmToken(this, token)
        FcmReg.register(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val n = msg.notification
        val title = n?.title ?: msg.data["title"] ?: "Goal Royale"
        val body = n?.body ?: msg.data["body"] ?: ""
        // Dropped only when there is no notification payload and the data body is blank.
        if (body.isBlank() && n == null) return
        // One fixed id per kind; a missing or unknown kind falls back to 200.
        val id = when (msg.data["kind"]) {
            "friendReq" -> 203
            "frag" -> 201
            "battleInvite" -> 202
            else -> 200
        }
        Notifier.show(applicationContext, id, title, body)
    }
}
