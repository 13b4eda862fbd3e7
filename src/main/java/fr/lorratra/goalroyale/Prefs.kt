package fr.lorratra.goalroyale

import android.content.Context

/**
 * JWT joueur du site et jeton FCM, dans les SharedPreferences de l'app ("" si absents).
 */
object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("goalroyale", Context.MODE_PRIVATE)

    fun token(ctx: Context): String = sp(ctx).getString("token", "") ?: ""
    fun setToken(ctx: Context, v: String) = sp(ctx).edit().putString("token", v).apply()

    fun fcmToken(ctx: Context): String = sp(ctx).getString("fcmToken", "") ?: ""
    fun setFcmToken(ctx: Context, v: String) = sp(ctx).edit().putString("fcmToken", v).apply()
}
