/*
 * Tests the native Google sign-in that MainActivity runs when a page navigates to the login URL.
 * Success loads the game with the JWT that the server derives from the id token. A cancel leaves
 * the game page. Other failures fall back to the web login with next=goal-royale.
 */
package fr.lorratra.goalroyale

import android.credentials.GetCredentialException
import android.net.Uri
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val login = "https://play-hub.example/google/login"

    // A game page navigating to the Google sign-in, taken over by the native flow.
    private fun signIn(): MainActivity {
        val a = launch().get()
        // true means the WebViewClient took over the navigation instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web(a)).webViewClient.shouldOverrideUrlLoading(web(a), request(login)))
        return a
    }

    @Test fun nativeSignInLoadsTheGameWithThePlayerJwt() {
        GoogleSignIn.install()
        val a = signIn()
        // The server turns the id token's email into the sub claim, so the expected JWT is built
        // the same way.
        val jwt = GameServer.jwt(JSONObject().put("sub", GoogleSignIn.ACCOUNT))
        until { loaded(a) == "$GAME?token=${Uri.encode(jwt)}" }
    }

    @Test fun cancelFailureAndNoTokenFromTheServer() {
        online(true)
        GoogleSignIn.install(GetCredentialException.TYPE_USER_CANCELED)
        var a = signIn()
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled sign-in changes nothing, and the game page stays loaded.
        assertEquals(GAME, loaded(a))

        GoogleSignIn.install(GetCredentialException.TYPE_NO_CREDENTIAL)
        a = signIn()
        until { loaded(a) == "$login?next=goal-royale" }
        val client = shadowOf(web(a)).webViewClient
        // The fallback URL carries next, so it passes to the WebView instead of starting the
        // native flow again. The bare login URL is still taken over.
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("$login?next=goal-royale")))
        assertTrue(client.shouldOverrideUrlLoading(web(a), request(login)))

        // The server cannot read claims from this token and answers with an error, so no JWT comes
        // back and the web login is used.
        GoogleSignIn.install(idToken = "not-a-google-id-token")
        a = signIn()
        until { loaded(a) == "$login?next=goal-royale" }
    }
}
