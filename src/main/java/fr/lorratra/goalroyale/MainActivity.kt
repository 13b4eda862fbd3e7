package fr.lorratra.goalroyale

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    // True while the bundled offline.html is shown instead of the hosted game.
    private var offline = false
    private val credMgr by lazy { CredentialManager.create(this) }

    // Asks for the POST_NOTIFICATIONS runtime permission (Android 13+) so notifications can be shown.
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Set when the native Google sign-in fails (other than a cancel): fall back once to
    // loading the website sign-in page in the WebView.
    private var googleWebFallback = false

    // URL of the page currently loading/shown in the main frame (read from the JS bridge thread).
    @Volatile private var pageUrl: String? = null

    // True when the given URL is served by the game's own host over https.
    private fun isGameHost(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        return uri.scheme == "https" && uri.host != null && uri.host == Uri.parse(GAME_URL).host
    }

    /** Bridge exposé en JS via window.Android.*. */
    inner class JsBridge {
        /** Version du binaire natif (versionCode). */
        @JavascriptInterface
        fun appVersionCode(): Int = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            else @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) { 0 }

        /** Nom de version de l'app (versionName). */
        @JavascriptInterface
        fun appVersionName(): String = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) { "" }

        /** Télécharge l'APK mis à jour dans le navigateur du système (mise à jour). Chemin relatif ou absolu. */
        @JavascriptInterface
        fun downloadUpdate(apkUrl: String?) {
            if (!isGameHost(pageUrl)) return
            val url = if (apkUrl.isNullOrBlank()) "/telecharger/goal-royale.apk" else apkUrl
            runOnUiThread { openExternally(url) }
        }

        /** Le site sauvegarde son JWT joueur (login/logout) → synchronise l'enregistrement
         *  push pour ce joueur, ou le désinscrit à la déconnexion. */
        @JavascriptInterface
        fun saveToken(token: String?) {
            if (!isGameHost(pageUrl)) return
            val t = token ?: ""
            val old = Prefs.token(this@MainActivity)
            Prefs.setToken(this@MainActivity, t)
            if (t.isNotBlank()) FcmReg.syncCurrent(this@MainActivity)
            else if (old.isNotBlank()) FcmReg.unregister(this@MainActivity, old)
        }

        /** Le site demande de recharger le jeu (ou la page hors-ligne sans réseau). */
        @JavascriptInterface
        fun reload() { runOnUiThread { reloadGame() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)
        hideSystemBars()

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true  // offline.html is read from assets/file:///android_asset
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT // = le comportement du navigateur web
            // Même UA que Chrome Android mobile (sans marqueur "wv" WebView).
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.addJavascriptInterface(JsBridge(), "Android")

        web.webViewClient = GoalClient()

        // Downloads -> hand off to the system browser.
        web.setDownloadListener { url, _, _, _, _ -> openExternally(url) }

        // Device push: channel + permission + sync the FCM token when a player JWT is stored.
        Notifier.ensureChannel(this)
        askNotificationPermission()
        if (Prefs.token(this).isNotBlank()) FcmReg.syncCurrent(this)

        if (handleAuthDeepLink(intent)) return
        if (isOnline()) web.loadUrl(GAME_URL) else showOffline()
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleAuthDeepLink(intent) }

    // Deep link goalroyale://auth?token=JWT → load the game with the token.
    private fun handleAuthDeepLink(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (data.scheme != "goalroyale" || data.host != "auth") return false
        val token = data.getQueryParameter("token")
        if (token.isNullOrBlank()) return false
        web.loadUrl("$GAME_URL?token=${Uri.encode(token)}")
        return true
    }

    // Affiche offline.html (+ flag) via file:///android_asset.
    private fun showOffline() { offline = true; web.loadUrl(OFFLINE_URL) }

    // Recharge le jeu si le réseau est revenu, sinon restera sur la page hors-ligne.
    private fun reloadGame() { offline = false; if (isOnline()) web.loadUrl(GAME_URL) else showOffline() }

    // Online check: the active network has the internet capability.
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Triggers the Android 13+ system notification permission prompt (no-op below 13).
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // App going to background: pause the music (game's grAppPause hook, else musicStop()
    // and the AUDIO.tracks) plus any audio/video element.
    override fun onPause() {
        super.onPause()
        val js = "try{" +
            "if(window.grAppPause){grAppPause();}else{" +
            "  try{if(window.musicStop){musicStop();}}catch(e){}" +
            "  try{if(typeof AUDIO!=='undefined'&&AUDIO.tracks){" +
            "for(var k in AUDIO.tracks){try{AUDIO.tracks[k].pause();}catch(e){}}" +
            "}}catch(e){}" +
            "}" +
            "document.querySelectorAll('audio,video').forEach(function(a){try{a.pause();}catch(e){}});" +
            "}catch(e){}"
        web.evaluateJavascript(js, null)
    }

    // onStop pauses the WebView and its JS timers; onStart resumes them.
    override fun onStop() {
        super.onStop()
        web.onPause()
        web.pauseTimers()
    }

    override fun onStart() {
        super.onStart()
        web.onResume()
        web.resumeTimers()
    }

    // Back to the foreground: restart the music via the game's grAppResume hook; otherwise,
    // when music is on, reset AUDIO.curTrack so musicStart() relaunches the track.
    override fun onResume() {
        super.onResume()
        val js = "try{" +
            "if(window.grAppResume){grAppResume();}" +
            "else if(window.musicStart&&typeof AUDIO!=='undefined'&&AUDIO.musicOn){" +
            "AUDIO.curTrack=null;musicStart();" +
            "}" +
            "}catch(e){}"
        web.evaluateJavascript(js, null)
        hideSystemBars()
    }

    // ============ Native Google sign-in (Credential Manager → /api/google/native) ============

    private fun startGoogleSignIn() {
        val option = GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        credMgr.getCredentialAsync(
            this, request, null, ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val cred = result.credential
                    if (cred is CustomCredential &&
                        cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        val google = GoogleIdTokenCredential.createFrom(cred.data)
                        exchangeGoogleToken(google.idToken)
                    }
                }
                override fun onError(e: GetCredentialException) {
                    if (e is GetCredentialCancellationException) return // player cancelled
                    // Other failures: fall back to the website sign-in.
                    runOnUiThread { webSignInFallback() }
                }
            }
        )
    }

    // Loads the website sign-in page, let through once instead of the native flow.
    private fun webSignInFallback() { googleWebFallback = true; web.loadUrl("https://play-hub.example/google/login?next=goal-royale") }

    // Exchanges the Google id_token for a player JWT, then loads the game with it like a deep-link token;
    // when that fails, falls back to the website sign-in.
    private fun exchangeGoogleToken(idToken: String) {
        Thread {
            var jwt = ""
            var conn: HttpURLConnection? = null
            try {
                conn = URL(NATIVE_GOOGLE).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 12000
                conn.readTimeout = 12000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(JSONObject().put("id_token", idToken).toString().toByteArray()) }
                val code = conn.responseCode
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader().use { it.readText() }
                jwt = JSONObject(body).optString("token", "")
            } catch (e: Exception) { jwt = "" } finally { conn?.disconnect() }
            runOnUiThread {
                if (jwt.isNotBlank()) web.loadUrl("$GAME_URL?token=" + Uri.encode(jwt))
                else webSignInFallback()
            }
        }.start()
    }

    // ============ Fullscreen ============

    private fun hideSystemBars() {
        val ctrl = WindowInsetsControllerCompat(window, web)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        ctrl.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    // ============ Navigation in the WebView ============

    private inner class GoalClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
            val url = req.url.toString()
            // Google sign-in → native Credential Manager.
            // On fallback navigates normally (we fell back to the website).
            if (url.contains("/google/login")) {
                if (googleWebFallback) { googleWebFallback = false; return false }
                startGoogleSignIn(); return true
            }
            // File downloads → hand off to the system browser.
            if (url.contains("/telecharger/")) { openExternally(url); return true }
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (e: ActivityNotFoundException) {}
                return true
            }
            return false
        }
        override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
            pageUrl = url
            super.onPageStarted(v, url, favicon)
        }
        override fun onPageFinished(v: WebView, url: String?) {
            pageUrl = url
            googleWebFallback = false // the fallback page (and its redirects) is done
            // Copy the JWT from localStorage to the native side (push sync).
            if (isGameHost(url))
                v.evaluateJavascript(
                    "try{Android.saveToken(localStorage.getItem('jwtToken')||'')}catch(e){}", null
                )
        }
        // If the main frame fails to load → bundled offline page.
        override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
            if (req.isForMainFrame) showOffline()
        }
    }

    // Hand a URL off to an external app (browser). Accepts a relative path (resolved against
    // the site origin). Falls back to loading the URL in the WebView if no app can open it.
    private fun openExternally(url: String) {
        val abs = if (url.startsWith("http://") || url.startsWith("https://")) url
                  else if (url.startsWith("/")) "https://play-hub.example$url"
                  else "https://play-hub.example/$url"
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(abs)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (e: Exception) {
            runOnUiThread { Toast.makeText(this, "Aucun navigateur trouvé — téléchargement dans l'application", Toast.LENGTH_LONG).show(); web.loadUrl(abs) }
        }
    }

    companion object {
        const val GAME_URL = "https://play-hub.example/goal-royale"

        // ID client OAuth « Application Web » utilisé par Credential Manager pour
        // émettre un id_token côté natif.
        const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        // Endpoint serveur : échange de l'id_token contre un JWT joueur.
        const val NATIVE_GOOGLE = "https://play-hub.example/api/google/native"
        // Bundled offline page.
        const val OFFLINE_URL = "file:///android_asset/offline.html"
    }
}
