/*
 * Stand-in for the Google sign-in service (not rebuilt here): the device's credential service, where
 * androidx.credentials finds it, put in place by a test or run with install(). For a request with a
 * GetSignInWithGoogleOption it answers a Google ID token credential whose id token carries ACCOUNT,
 * or the error type that the test's own call gives (a cancelled sign-in or another failure).
 */
package fr.lorratra.goalroyale

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

object GoogleSignIn : ICredentialManager.Default() {
    const val ACCOUNT = "joueur@gmail.com"
    private var error: String? = null
    private var idToken = ""

    fun install(error: String? = null, idToken: String = GameServer.jwt(JSONObject().put("email", ACCOUNT))) {
        this.error = error
        this.idToken = idToken
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, this)
    }

    override fun executeGetCredential(req: GetCredentialRequest, cb: IGetCredentialCallback, pkg: String): ICancellationSignal? {
        val google = req.credentialOptions.any { runCatching { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }.isSuccess }
        val err = error ?: GetCredentialException.TYPE_NO_CREDENTIAL.takeUnless { google }
        if (err != null) cb.onError(err, "stand-in") else {
            val c = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(idToken).build()
            cb.onResponse(GetCredentialResponse(Credential(c.type, c.data)))
        }
        return null
    }
}
