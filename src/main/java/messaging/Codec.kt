/*
 * Declares the two-way conversion between channel values and byte buffers.
 */
package messaging

import java.nio.ByteBuffer

/** Turns a channel's messages into bytes and back. */
interface Codec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}
