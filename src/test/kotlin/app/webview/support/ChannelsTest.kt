/*
 * Exercises the channel setup end to end under Robolectric. A real WebSettings object is
 * registered with an instance manager. Messages are encoded, sent through a Messenger and decoded,
 * and the assertions check both the reply lists and the effects on the settings or handler. It
 * also fixes the codec's exact bytes.
 */
package app.webview.support

import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import android.webkit.WebView
import codecs.StandardCodec
import messaging.Codec
import messaging.Messenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboWebSettings
import pigeon.ApiCodecs
import pigeon.ApiRegistrar
import pigeon.HttpAuthHandlerApi
import pigeon.InstanceManagerApi
import pigeon.WebSettingsApi

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val messenger = Messenger()
    private val manager = InstanceManagerApi()
    private val registrar = ApiRegistrar(manager)
    private val settings = WebView(RuntimeEnvironment.getApplication()).settings as RoboWebSettings
    /**
     * This is the first registration on a fresh manager, so its identifier is 0, which the codec
     * test's expected bytes rely on.
     */
    private val settingsId = manager.addHostCreatedInstance(settings)

    /** Sends message on the channel and gives the decoded reply; null when no handler answers. */
    private fun send(channel: String, message: Any?, codec: Codec = registrar.codec()): Any? {
        // The sentinel shows whether the callback ran; this messenger calls handlers on the
        // sender's thread, so a reply is set before send returns.
        var reply: Any? = "no reply"
        messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", codec.encodeMessage(message)) {
            reply = codec.decodeMessage(it)
        }
        return reply
    }

    private fun bytes(codec: Codec, value: Any?): ByteArray = codec.encodeMessage(value)!!.let {
        ByteArray(it.remaining()).also { bytes -> it.get(bytes) }
    }

    @Test
    fun setUpInstanceManagerRemovesStrongReferencesAndClears() {
        // The instance manager channels use the shared plain codec, since their arguments are bare
        // identifiers.
        val codec = ApiCodecs.codec.value
        PluginSupport.setUpInstanceManager(messenger, manager)
        assertEquals(listOf(null), send("PigeonInternalInstanceManager.removeStrongReference", listOf(settingsId), codec))
        // The null result shows that the channel call had already removed the strong reference.
        assertNull(manager.removeStrongReference(settingsId))
        assertSame(settings, manager.getInstance(settingsId))
        assertEquals(listOf(null), send("PigeonInternalInstanceManager.clear", null, codec))
        assertNull(manager.getInstance(settingsId))
        PluginSupport.setUpInstanceManager(messenger, null)
        // After unregistering with null, no handler answers, so send gives null.
        assertNull(send("PigeonInternalInstanceManager.clear", null, codec))
    }

    @Test
    fun setUpWebSettingsAppliesCallsToTheSettings() {
        PluginSupport.setUpWebSettings(messenger, WebSettingsApi(registrar))
        assertEquals(listOf(null), send("WebSettings.setUserAgentString", listOf(settings, "agent/1")))
        assertEquals(listOf("agent/1"), send("WebSettings.getUserAgentString", listOf(settings)))
        PluginSupport.setUpWebSettings(messenger, null)
        assertNull(send("WebSettings.getUserAgentString", listOf(settings)))
    }

    @Test
    fun eachWebSettingsChannelReachesItsOwnSetting() {
        PluginSupport.setUpWebSettings(messenger, WebSettingsApi(registrar))
        val flags = mapOf<String, () -> Boolean>(
            "setDomStorageEnabled" to { settings.domStorageEnabled },
            "setJavaScriptCanOpenWindowsAutomatically" to { settings.javaScriptCanOpenWindowsAutomatically },
            "setSupportMultipleWindows" to { settings.supportMultipleWindows() },
            "setJavaScriptEnabled" to { settings.javaScriptEnabled },
            "setMediaPlaybackRequiresUserGesture" to { settings.mediaPlaybackRequiresUserGesture },
            "setSupportZoom" to { settings.supportZoom() },
            "setLoadWithOverviewMode" to { settings.loadWithOverviewMode },
            "setUseWideViewPort" to { settings.useWideViewPort },
            "setDisplayZoomControls" to { settings.displayZoomControls },
            "setBuiltInZoomControls" to { settings.builtInZoomControls },
            "setAllowFileAccess" to { settings.allowFileAccess },
            "setAllowContentAccess" to { settings.allowContentAccess },
            "setGeolocationEnabled" to { settings.geolocationEnabled }
        )
        for (flag in listOf(true, false)) {
            // Each pass checks that every listed getter reads the value just sent, so a setting
            // left at its default fails on one of the two passes.
            flags.keys.forEach { send("WebSettings.$it", listOf(settings, flag)) }
            flags.forEach { (channel, value) -> assertEquals(channel, flag, value()) }
        }
        // A Long argument reaches setTextZoom through the Number widening and the narrowing to
        // Int.
        send("WebSettings.setTextZoom", listOf(settings, 150L))
        send("WebSettings.setMixedContentMode", listOf(settings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE.toLong()))
        assertEquals(150, settings.textZoom)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.mixedContentMode)
    }

    @Test
    fun setUpHttpAuthHandlerAppliesCallsAndRepliesErrors() {
        val calls = ArrayList<String>()
        // A hand-made handler records its calls in order and throws on an empty password to
        // produce an error reply.
        val handler = object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword() = true
            override fun cancel() {
                calls.add("cancel")
            }

            override fun proceed(username: String, password: String) {
                if (password.isEmpty()) throw SecurityException("empty password")
                calls.add("proceed $username:$password")
            }
        }
        // The handler is registered so that the registrar's codec can send it as an identifier.
        manager.addHostCreatedInstance(handler)
        PluginSupport.setUpHttpAuthHandler(messenger, HttpAuthHandlerApi(registrar))
        assertEquals(listOf(true), send("HttpAuthHandler.useHttpAuthUsernamePassword", listOf(handler)))
        assertEquals(listOf(null), send("HttpAuthHandler.proceed", listOf(handler, "ada", "pw")))
        assertEquals(listOf(null), send("HttpAuthHandler.cancel", listOf(handler)))
        assertEquals(listOf("proceed ada:pw", "cancel"), calls)

        // The error list has three entries: the exception's toString, its simple class name, and a
        // third entry that is not checked here.
        val error = send("HttpAuthHandler.proceed", listOf(handler, "ada", "")) as List<*>
        assertEquals(3, error.size)
        assertEquals("java.lang.SecurityException: empty password", error[0])
        assertEquals("SecurityException", error[1])
        // A non-String password fails the cast in the message handler before proceed is reached.
        assertEquals("ClassCastException", (send("HttpAuthHandler.proceed", listOf(handler, "ada", 7)) as List<*>)[1])

        PluginSupport.setUpHttpAuthHandler(messenger, null)
        assertNull(send("HttpAuthHandler.cancel", listOf(handler)))
    }

    @Test
    fun codecWritesEachTypeAndSizeAndInstances() {
        val codec = StandardCodec(2)
        // The list is 12 with size 7, then null 0, true 1, false 2, Int 3 with 1 0 0 0, Long 4
        // with 2 and seven zeros, String 7 with size 2 and its two UTF-8 bytes, and an empty list
        // 12 with size 0.
        assertArrayEquals(
            byteArrayOf(12, 7, 0, 1, 2, 3, 1, 0, 0, 0, 4, 2, 0, 0, 0, 0, 0, 0, 0, 7, 2, -61, -87, 12, 0),
            bytes(codec, listOf(null, true, false, 1, 2L, "é", emptyList<Any>()))
        )
        // 253 is the last size that fits in one byte; it shows as -3 because Kotlin bytes are
        // signed.
        assertArrayEquals(byteArrayOf(7, -3), bytes(codec, "a".repeat(253)).copyOf(2))
        // 256 takes marker 254, shown as -2, followed by the two little-endian bytes 0 1.
        assertArrayEquals(byteArrayOf(7, -2, 0, 1), bytes(codec, "a".repeat(256)).copyOf(4))
        // 65536 does not fit in two bytes, so it takes marker 255, shown as -1, followed by 0 0 1
        // 0.
        assertArrayEquals(byteArrayOf(7, -1, 0, 0, 1, 0), bytes(codec, "a".repeat(65536)).copyOf(6))
        // The round-trips cover the four-byte size, negative numbers, Long.MIN_VALUE and nested
        // lists.
        for (value in listOf("a".repeat(65536), listOf(-1, Long.MIN_VALUE, "x".repeat(300), listOf(true)))) {
            assertEquals(value, codec.decodeMessage(codec.encodeMessage(value)))
        }
        // A Double has no type byte here, so encoding it throws.
        assertThrows(IllegalArgumentException::class.java) { codec.encodeMessage(1.5) }

        // settings, with identifier 0, encodes as type 128, shown as -128, followed by a Long: 4
        // and eight zero bytes.
        assertArrayEquals(byteArrayOf(-128, 4, 0, 0, 0, 0, 0, 0, 0, 0), bytes(registrar.codec(), settings))
        // Decoding looks the identifier up again and returns the same object.
        assertSame(settings, registrar.codec().decodeMessage(registrar.codec().encodeMessage(settings)))
    }
}
