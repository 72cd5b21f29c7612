/*
 * Declares a single-method callback that a lambda can implement.
 */
package messaging

/** Takes a message that arrived on a channel and hands its answer to reply. */
fun interface MessageHandler<T> {
    fun onMessage(message: T?, reply: (T?) -> Unit)
}
