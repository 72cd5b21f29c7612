/*
 * Supplies the codecs for the instance manager's channels, together with a helper that turns a
 * call into a channel reply. The registrar's codec replaces known instances with their identifiers
 * when writing and looks them up again when reading, so the channels carry numbers instead of
 * objects.
 */
package pigeon

import app.webview.support.PluginSupport
import codecs.StandardCodec
import messaging.Codec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object ApiCodecs {
    /** The codec of the instance manager's channels, made on first use. */
    @JvmField
    val codec = lazy { StandardCodec(2) }
}

/** Ties the apis to the instance manager whose instances their channels name. */
class ApiRegistrar(val instanceManager: InstanceManagerApi) {
    /** A StandardCodec that also writes an instance the manager knows as type 128 and its identifier, and reads it back. */
    fun codec(): Codec = object : StandardCodec(2) {
        override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
            // Null and unknown values fall through to the standard encoding; a known instance
            // becomes type byte 128 followed by its Long identifier.
            val identifier = value?.let { instanceManager.getIdentifier(it) }
            if (identifier == null) {
                super.writeValue(stream, value)
            } else {
                stream.write(128)
                super.writeValue(stream, identifier)
            }
        }

        override fun readValueOfType(type: Int, buffer: ByteBuffer): Any? = if (type == 128) {
            // An identifier whose instance was collected or cleared decodes to null.
            instanceManager.getInstance((readValue(buffer) as Number).toLong())
        } else {
            super.readValueOfType(type, buffer)
        }
    }
}

/** Replies [the result of call], [null] for a Unit result, or PluginSupport.exceptionToList(e) when call throws e. */
internal inline fun replyTo(reply: (Any?) -> Unit, call: () -> Any?) {
    reply(
        try {
            listOf(call().takeUnless { it == Unit })
        } catch (e: Exception) {
            PluginSupport.exceptionToList(e)
        }
    )
}
