/*
 * Shows a host wiring PluginSupport into an in-memory messenger. It registers two instances with
 * the instance manager, sets up the instance-manager, WebSettings and HttpAuthHandler channel
 * handlers, then sends codec-encoded argument lists on pigeon channels and prints each decoded
 * reply. It then prints the resulting WebSettings state, so the effect of the calls is visible. It
 * ends by building a push message and printing it both as a bundle and as a map.
 */
package example

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import app.webview.support.PluginSupport
import messaging.Messenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pigeon.ApiRegistrar
import pigeon.HttpAuthHandlerApi
import pigeon.InstanceManagerApi
import pigeon.WebSettingsApi

/** The library in use, as a WebView plugin's host would call it. Run with: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val messenger = Messenger()
        val manager = InstanceManagerApi()
        val registrar = ApiRegistrar(manager)
        val codec = registrar.codec()
        val settings = WebView(RuntimeEnvironment.getApplication()).settings
        val authHandler = object : HttpAuthHandler() {}
        // Both objects are added to the manager before any call names them as its target instance.
        manager.addHostCreatedInstance(settings)
        manager.addHostCreatedInstance(authHandler)
        PluginSupport.setUpInstanceManager(messenger, manager)
        PluginSupport.setUpWebSettings(messenger, WebSettingsApi(registrar))
        PluginSupport.setUpHttpAuthHandler(messenger, HttpAuthHandlerApi(registrar))

        // setTextZoom is sent a Long, and setSupportZoom a String where the setting is a boolean.
        val calls = listOf(
            "WebSettings.setJavaScriptEnabled" to listOf(settings, true),
            "WebSettings.setUserAgentString" to listOf(settings, "ExampleBrowser/1.0"),
            "WebSettings.setTextZoom" to listOf(settings, 125L),
            "WebSettings.getUserAgentString" to listOf(settings),
            "WebSettings.setSupportZoom" to listOf(settings, "yes"),
            "HttpAuthHandler.useHttpAuthUsernamePassword" to listOf(authHandler)
        )
        for ((channel, args) in calls) {
            // The messenger calls the handler at once, so replies print in the same order as the
            // calls.
            messenger.send("dev.flutter.pigeon.webview_flutter_android.$channel", codec.encodeMessage(args)) {
                val reply = codec.decodeMessage(it) as List<*>
                // A reply of exactly three elements is printed as an error, showing index 1 and
                // then index 0; any other reply is printed whole.
                println("$channel -> ${if (reply.size == 3) "error ${reply[1]}: ${reply[0]}" else reply}")
            }
        }
        println("settings: javaScriptEnabled=${settings.javaScriptEnabled}, userAgent=${settings.userAgentString}, " +
            "textZoom=${settings.textZoom}, supportZoom=${settings.supportZoom()}")

        val message = PluginSupport.buildRemoteMessage(
            mapOf("message" to mapOf("to" to "news", "messageId" to "42", "ttl" to 3600, "data" to mapOf("story" to "7")))
        )
        println("push message bundle: ${message.bundle}")
        println("push message map: ${PluginSupport.remoteMessageToMap(message)}")
    }
}
