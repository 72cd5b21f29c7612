/*
 * Routes the HttpAuthHandler channel messages. Each message is an argument list whose first entry
 * is the handler itself; the method number picks the call, and replyTo sends the reply, so a
 * thrown exception becomes an error reply.
 */
package pigeon

import android.webkit.HttpAuthHandler
import messaging.MessageHandler

/** Applies the HttpAuthHandler channels' calls to an android.webkit.HttpAuthHandler. */
class HttpAuthHandlerApi(val registrar: ApiRegistrar?) {
    fun useHttpAuthUsernamePassword(handler: HttpAuthHandler): Boolean = handler.useHttpAuthUsernamePassword()

    fun cancel(handler: HttpAuthHandler) = handler.cancel()

    fun proceed(handler: HttpAuthHandler, username: String, password: String) = handler.proceed(username, password)
}

/** The HttpAuthHandler channels: 0 useHttpAuthUsernamePassword, 1 cancel, 2 proceed(username, password). */
class HttpAuthMessageHandler(private val api: HttpAuthHandlerApi, private val method: Int) : MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: (Any?) -> Unit) = replyTo(reply) {
        val args = message as List<*>
        val handler = args[0] as HttpAuthHandler
        when (method) {
            0 -> api.useHttpAuthUsernamePassword(handler)
            1 -> api.cancel(handler)
            // A password that is not a String fails the cast inside replyTo and is replied as a
            // ClassCastException error.
            2 -> api.proceed(handler, args[1] as String, args[2] as String)
            else -> throw IllegalArgumentException("Unknown method $method")
        }
    }
}
