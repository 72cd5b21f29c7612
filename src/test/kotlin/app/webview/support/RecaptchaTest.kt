/*
 * Checks sendVerificationWithRecaptcha, which fetches sign-in methods for an email. The fetch gets
 * a reCAPTCHA token only when the auth's helper config enforces the email/password provider, and
 * any failure is retried once with a fresh token. The SignIn subclass records each token it is
 * called with and fails a set number of times. The tests then compare the recorded tokens with the
 * stub helper's counter-based tokens.
 */
package app.webview.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.RecaptchaHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecaptchaTest {
    /**
     * Config that enforces reCAPTCHA only for the email/password provider.
     */
    private val enforced = zzahs(setOf("EMAIL_PASSWORD_PROVIDER"))

    /** Records the token of each fetch; the first failures fetches fail. */
    private class SignIn(private val failures: Int) : PluginSupport() {
        val tokens = ArrayList<String?>()

        // No-op bodies for the other abstract members, which these tests never use.
        override fun setEnabled(enabled: Boolean) {}
        override fun createIntent(host: Activity, input: Intent) = input
        override fun parseResult(intent: Intent, code: Int): Any? = null
        override fun writeBytes(array: ByteArray, offset: Int, length: Int) {}
        override fun fetchSignInMethods(action: String?): Task<*> {
            tokens.add(action)
            // The first `failures` fetches fail, so Int.MAX_VALUE means every fetch fails.
            return if (tokens.size <= failures) Tasks.forException<Any>(Exception("token missing")) else Tasks.forResult(listOf("password"))
        }
    }

    private fun verify(signIn: SignIn, auth: FirebaseAuth): Task<*> {
        val task = signIn.sendVerificationWithRecaptcha(auth, "ada@example.com", RecaptchaAction("signIn"))
        // Play services Task continuations run on the main thread by default, so the looper is
        // idled for the chained steps to finish before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    @Test
    fun enforcedProviderFetchesWithTheHelpersToken() {
        val signIn = SignIn(0)
        assertEquals(listOf("password"), verify(signIn, FirebaseAuth(RecaptchaHelper(enforced))).result)
        assertEquals(listOf("signIn-token-1"), signIn.tokens)
    }

    @Test
    fun withoutHelperOrEnforcementFetchesWithNull() {
        // With no helper, a helper without config, or a config that only enforces phone sign-in,
        // the single fetch gets a null token.
        for (auth in listOf(FirebaseAuth(null), FirebaseAuth(RecaptchaHelper(null)), FirebaseAuth(RecaptchaHelper(zzahs(setOf("PHONE_PROVIDER")))))) {
            val signIn = SignIn(0)
            assertEquals(listOf("password"), verify(signIn, auth).result)
            assertEquals(listOf(null), signIn.tokens)
        }
    }

    @Test
    fun failedFetchIsRetriedOnceWithAToken() {
        val unverified = SignIn(Int.MAX_VALUE)
        // Without enforcement, the first fetch goes out with null; after it fails, one retry is
        // made with a newly issued token, and the result is still a failure.
        assertFalse(verify(unverified, FirebaseAuth(RecaptchaHelper(zzahs(emptySet())))).isSuccessful)
        assertEquals(listOf(null, "signIn-token-1"), unverified.tokens)

        val verified = SignIn(1)
        // When reCAPTCHA is enforced, the failed first fetch used token 1, and the retry forces a
        // refresh and so gets token 2.
        assertEquals(listOf("password"), verify(verified, FirebaseAuth(RecaptchaHelper(enforced))).result)
        assertEquals(listOf("signIn-token-1", "signIn-token-2"), verified.tokens)

        val verifiedAlwaysFailing = SignIn(Int.MAX_VALUE)
        assertFalse(verify(verifiedAlwaysFailing, FirebaseAuth(RecaptchaHelper(enforced))).isSuccessful)
        // Even when every fetch fails, there are only two fetches: one retry, not a loop.
        assertEquals(2, verifiedAlwaysFailing.tokens.size)
    }
}
