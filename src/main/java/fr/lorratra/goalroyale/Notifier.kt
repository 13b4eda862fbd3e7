/*
 * Creates the app's high-importance notification channel and posts local notifications through it.
 * show calls ensureChannel before building, so the channel exists before anything is posted to it,
 * and each notification opens MainActivity when tapped.
 */
package fr.lorratra.goalroyale

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Canal de notification de l'app et notifications système locales (pushes FCM).
 */
object Notifier {
    const val CHANNEL = "goalroyale"

    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannel(ctx: Context) {
        // Channels only exist from Android O; below that the builder ignores the channel id, so
        // there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    // Same id → replaces the previous notification of that kind; a tap opens MainActivity.
    fun show(ctx: Context, id: Int, title: String, body: String) {
        ensureChannel(ctx)
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notification id is also the PendingIntent request code, so the tap intents of
        // different ids do not collide.
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        nm(ctx).notify(id, n)
    }
}
