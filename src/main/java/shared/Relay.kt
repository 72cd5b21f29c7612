/*
 * One class serves both as a channel adapter and as a retry step for sign-in tasks. Each
 * constructor sets only the fields its own use needs, so calling the other use's methods reaches a
 * null and throws on !!. setHandler wraps a typed handler in a byte-level one. then leaves a
 * successful task alone and otherwise starts a verification task whose result feeds the chained
 * continuation.
 */
package shared

import authflow.ChainedContinuation
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.RecaptchaHelper
import messaging.Codec
import messaging.MessageHandler
import messaging.Messenger

/**
 * Three uses, chosen by the selector. 12 is a message channel called name on a messenger. 3 and 4 follow a sign-in
 * step: a successful task passes through, a failed one is retried once with a reCAPTCHA token chained to continuation,
 * which 3 asks of auth.n() with forceRefresh, and 4 of the given helper with a forced refresh.
 */
class Relay private constructor(val selector: Int) : Continuation<Any?, Task<Any?>> {
    private var name: String? = null
    private var messenger: Messenger? = null
    private var codec: Codec? = null
    private var helper: RecaptchaHelper? = null
    private var forceRefresh = false

    @JvmField
    var recaptchaAction: RecaptchaAction? = null

    @JvmField
    var auth: FirebaseAuth? = null

    @JvmField
    var email: String? = null

    @JvmField
    var continuation: ChainedContinuation? = null

    /** taskQueue is the engine's; this messenger runs each handler on the sender's thread. */
    constructor(selector: Int, name: String, messenger: Messenger, codec: Codec, taskQueue: Any?) : this(selector) {
        this.name = name
        this.messenger = messenger
        this.codec = codec
    }

    constructor(selector: Int, forceRefresh: Boolean) : this(selector) {
        this.forceRefresh = forceRefresh
    }

    constructor(
        email: String?,
        helper: RecaptchaHelper,
        action: RecaptchaAction,
        continuation: ChainedContinuation,
        selector: Int
    ) : this(selector) {
        this.email = email
        this.helper = helper
        this.recaptchaAction = action
        this.continuation = continuation
        this.forceRefresh = true
    }

    /** Registers handler on the channel, decoding each message for it and encoding its reply; null unregisters. */
    fun setHandler(handler: MessageHandler<Any?>?) {
        // The codec is captured once, so the wrapper lambda works with a non-null codec.
        val codec = codec!!
        messenger!!.setMessageHandler(name!!, handler?.let {
            // Each incoming buffer is decoded before the handler sees it, and the handler's reply
            // value is encoded before it goes back.
            MessageHandler { message, reply ->
                it.onMessage(codec.decodeMessage(message)) { result -> reply(codec.encodeMessage(result)) }
            }
        })
    }

    override fun then(task: Task<Any?>): Task<Any?> {
        if (task.isSuccessful) {
            return task
        }
        // Selector 4 uses the helper given to the constructor; any other selector asks auth, which
        // must be set. With no helper, the failed task is returned unchanged.
        val helper = (if (selector == 4) helper else auth!!.n()) ?: return task
        // recaptchaAction and continuation must be set; the result is the new task's outcome, not
        // the original failure.
        return helper.requestVerification(email, forceRefresh, recaptchaAction!!).continueWithTask(continuation!!)
    }
}
