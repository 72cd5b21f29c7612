// Stand-in for Firebase Auth, a sign-in service that is not served here: only what the reCAPTCHA step calls.
package com.google.firebase.auth

import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction

/** The sign-in service; n() gives its reCAPTCHA helper, or null when it has none. */
class FirebaseAuth(private val recaptchaHelper: RecaptchaHelper?) {
    fun n(): RecaptchaHelper? = recaptchaHelper
}

/** The reCAPTCHA helper: config says which providers enforce reCAPTCHA, and tokens come from requestVerification. */
class RecaptchaHelper(@JvmField val config: zzahs?) {
    @JvmField
    val lock = Any()
    private var issued = 0

    /** A token for action: the one issued last, or a new one when forceRefresh is set or none was issued yet. */
    fun requestVerification(email: String?, forceRefresh: Boolean, action: RecaptchaAction): Task<String> {
        if (forceRefresh || issued == 0) {
            issued++
        }
        // The token is built locally from the action name and a counter, whereas real reCAPTCHA
        // tokens come from Google's service.
        return Tasks.forResult("${action.action}-token-$issued")
    }
}
