// Stand-in for the Flutter engine's binary messenger: one handler per channel, kept in memory.
package messaging

import java.nio.ByteBuffer

class Messenger {
    private val handlers = HashMap<String, MessageHandler<ByteBuffer>>()

    /** Sets the channel's handler; null removes it. */
    fun setMessageHandler(channel: String, handler: MessageHandler<ByteBuffer>?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    /** Delivers message to the channel's handler at once; with no handler the reply is null. */
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        // Unlike Flutter, which sends to Dart, this synchronously calls the handler registered on
        // this side.
        val handler = handlers[channel] ?: return reply(null)
        handler.onMessage(message, reply)
    }
}
