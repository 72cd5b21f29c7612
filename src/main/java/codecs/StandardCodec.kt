/*
 * Serializes plain values into a byte buffer and back. encodeMessage writes through writeValue
 * into a growing stream, and decodeMessage switches the buffer to little-endian and reads a single
 * value. Lists recurse on both sides, so nested lists round-trip.
 */
package codecs

import messaging.Codec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Flutter's standard message format for the values that the WebView channels carry, each behind its type byte: null 0,
 * true 1, false 2, Int 3, Long 4 (little-endian), String 7 (UTF-8) and List 12. A size takes one byte below 254, else
 * 254 and two bytes, or 255 and four. Subclasses add types through writeValue and readValueOfType.
 */
open class StandardCodec(val selector: Int) : Codec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message encodes to no buffer at all, not to the null type byte.
        if (message == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * order() switches the caller's own buffer to little-endian, which the int, long and short
     * reads in readValueOfType and readSize depend on.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            true -> stream.write(1)
            false -> stream.write(2)
            is Int -> {
                stream.write(3)
                // An Int is widened to Long only to share writeLittleEndian, and just four bytes
                // are written, so 1 gives 1 0 0 0.
                writeLittleEndian(stream, value.toLong(), 4)
            }
            is Long -> {
                stream.write(4)
                writeLittleEndian(stream, value, 8)
            }
            is String -> {
                val bytes = value.toByteArray(Charsets.UTF_8)
                stream.write(7)
                // The size is the UTF-8 byte count, not the character count, so "é" gives size 2.
                writeSize(stream, bytes.size)
                stream.write(bytes)
            }
            is List<*> -> {
                stream.write(12)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    /**
     * The mask keeps the type byte in 0..255, so type bytes of 128 and above read as positive
     * numbers for subclasses.
     */
    protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get().toInt() and 0xff, buffer)

    protected open fun readValueOfType(type: Int, buffer: ByteBuffer): Any? = when (type) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        7 -> ByteArray(readSize(buffer)).also { buffer.get(it) }.toString(Charsets.UTF_8)
        12 -> List(readSize(buffer)) { readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        // For example, 253 writes one byte, 256 writes 254 then 0 1, and 65536 writes 255 then 0 0
        // 1 0.
        if (size < 254) {
            stream.write(size)
        } else if (size <= 0xffff) {
            stream.write(254)
            writeLittleEndian(stream, size.toLong(), 2)
        } else {
            stream.write(255)
            writeLittleEndian(stream, size.toLong(), 4)
        }
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> size
    }

    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) {
            // Each step shifts the wanted byte to the bottom; ByteArrayOutputStream.write keeps
            // only the low eight bits.
            stream.write((value shr (8 * i)).toInt())
        }
    }
}
