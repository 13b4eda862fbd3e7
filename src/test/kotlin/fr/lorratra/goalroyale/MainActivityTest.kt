/*
 * Helpers shared by the Robolectric tests to set connectivity, launch MainActivity, reach its
 * WebView, bridge and client, and fake page loads and requests. The tests cover the game or
 * offline page at launch, reloads and main-frame errors, auth deep links, the manifest version,
 * outside links and update downloads, and the pause, resume and back handling.
 */
package fr.lorratra.goalroyale

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

const val GAME = MainActivity.GAME_URL

/**
 * Offline means the active network gets capabilities without INTERNET.
 */
fun online(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * The WebView is taken to be the first child of the content view.
 */
fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * This is the URL of the latest loadUrl call, which stays unchanged when a call loads nothing.
 */
fun loaded(a: MainActivity): String? = shadowOf(web(a)).lastLoadedUrl

fun bridge(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("Android") as MainActivity.JsBridge

// A main-frame page of that URL as the WebView reports it to its client.
fun show(a: MainActivity, url: String) {
    // Client callbacks are enabled before loadUrl so the WebViewClient sees the page start and
    // finish. Idling lets the activity record the URL as the current page.
    shadowOf(web(a)).performSuccessfulPageLoadClientCallbacks()
    web(a).loadUrl(url)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Only getUrl and isForMainFrame are answered. Every other method returns null, so the code under
 * test must read only those two.
 */
fun request(url: String, main: Boolean = true) = Proxy.newProxyInstance(
    WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
) { _, m, _ -> when (m.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> main; else -> null } } as WebResourceRequest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun launchLoadsGameOnlineElseOfflinePage() {
        online(true)
        val a = launch().get()
        val web = web(a)
        assertEquals(GAME, loaded(a))
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"))
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.contains("Pixel 7"))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(Notifier.CHANNEL))
        // Launching asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])

        online(false)
        assertEquals(MainActivity.OFFLINE_URL, loaded(launch().get()))
        // open throws if offline.html is not packaged, failing the test.
        app.assets.open("offline.html").close()
    }

    @Test fun reloadAndMainFrameErrors() {
        online(false)
        val a = launch().get()
        online(true)
        // Each reload checks connectivity again, choosing the game or offline page.
        bridge(a).reload()
        assertEquals(GAME, loaded(a))
        online(false)
        bridge(a).reload()
        assertEquals(MainActivity.OFFLINE_URL, loaded(a))

        online(true)
        bridge(a).reload()
        val client = shadowOf(web(a)).webViewClient
        val err = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource error leaves the page alone. Only a main-frame error, on the next call,
        // switches to the offline page.
        client.onReceivedError(web(a), request("$GAME/img.png", main = false), err)
        assertEquals(GAME, loaded(a))
        client.onReceivedError(web(a), request(GAME), err)
        assertEquals(MainActivity.OFFLINE_URL, loaded(a))
    }

    @Test fun authDeepLinkAtLaunchAndWhileRunning() {
        online(true)
        val link = { s: String -> Intent(Intent.ACTION_VIEW, Uri.parse(s)) }
        val c = launch(link("goalroyale://auth?token=a.b+c/d"))
        // The query parser reads + as a space, so a.b+c/d becomes "a.b c/d", and re-encoding gives
        // %20 and %2F.
        assertEquals("$GAME?token=a.b%20c%2Fd", loaded(c.get()))

        c.newIntent(link("goalroyale://auth?token=x.y"))
        assertEquals("$GAME?token=x.y", loaded(c.get()))
        // A blank token, a missing token, another scheme and another host are all ignored, so the
        // last loaded URL stays.
        for (s in listOf("goalroyale://auth?token=%20", "goalroyale://auth", "other://auth?token=z", "goalroyale://login?token=z")) {
            c.newIntent(link(s))
            assertEquals("$GAME?token=x.y", loaded(c.get()))
        }
        // An empty token at launch loads the plain game URL.
        assertEquals(GAME, loaded(launch(link("goalroyale://auth?token=")).get()))
    }

    @Test fun versionFromManifest() {
        val b = bridge(launch().get())
        assertEquals(1, b.appVersionCode())
        assertEquals("1.0", b.appVersionName())
    }

    @Test fun updateDownloadAndOutsideLinks() {
        online(true)
        val a = launch().get()
        val opened = { shadowOf(a).nextStartedActivity?.let { it.action + " " + it.dataString } }
        shadowOf(a).clearNextStartedActivities()
        show(a, GAME)
        // A relative path is resolved against the site host. null gives the default
        // goal-royale.apk.
        bridge(a).downloadUpdate("/telecharger/v2.apk")
        assertEquals("android.intent.action.VIEW https://play-hub.example/telecharger/v2.apk", opened())
        bridge(a).downloadUpdate(null)
        assertEquals("android.intent.action.VIEW https://play-hub.example/telecharger/goal-royale.apk", opened())

        val client = shadowOf(web(a)).webViewClient
        // Apk links and mailto are handed to other apps, while site pages stay in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://play-hub.example/telecharger/x.apk")))
        assertEquals("android.intent.action.VIEW https://play-hub.example/telecharger/x.apk", opened())
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("mailto:support@play-hub.example")))
        assertEquals("android.intent.action.VIEW mailto:support@play-hub.example", opened())
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("$GAME/classement")))
        // Downloads are also opened with ACTION_VIEW.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://cdn.example/f.zip", "", "", "", 0)
        assertEquals("android.intent.action.VIEW https://cdn.example/f.zip", opened())
        // nextStartedActivity removes what it returns, so null means nothing else was started.
        assertNull(opened())

        // No browser: a toast, and the URL in the WebView.
        shadowOf(app).checkActivities(true)
        // Without a leading slash the path still resolves under the same host.
        bridge(a).downloadUpdate("telecharger/v3.apk")
        assertEquals("https://play-hub.example/telecharger/v3.apk", loaded(a))
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // No dialer: the tap is dropped, the app stays up.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("tel:+33100000000")))

        // A page from another host may not ask for it.
        shadowOf(app).checkActivities(false)
        show(a, "https://evil.example/")
        // downloadUpdate is refused when the current page comes from another host.
        bridge(a).downloadUpdate("https://evil.example/x.apk")
        assertNull(opened())
    }

    @Test fun backgroundForegroundAndBack() {
        online(true)
        val c = launch()
        val a = c.get()
        val w = shadowOf(web(a))
        c.pause()
        // Pausing calls the page's grAppPause hook, and stopping also pauses the WebView.
        assertTrue(w.lastEvaluatedJavascript.contains("grAppPause"))
        c.stop()
        assertTrue(w.wasOnPauseCalled())
        // The bars are shown so the test can check that resuming hides them again.
        a.window.insetsController!!.show(WindowInsets.Type.systemBars())
        c.restart().start().resume()
        assertTrue(w.lastEvaluatedJavascript.contains("grAppResume"))
        assertFalse(web(a).rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))

        w.pushEntryToHistory(GAME)
        w.pushEntryToHistory("$GAME/match")
        // Back navigates the WebView history while it can go back, and finishes the activity only
        // when it cannot.
        a.onBackPressed()
        assertEquals(1, w.goBackInvocations)
        assertFalse(a.isFinishing)
        w.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
