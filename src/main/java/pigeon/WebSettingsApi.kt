/*
 * Forwards each WebSettings channel call to the matching android.webkit.WebSettings setter or
 * getter. The handler unpacks an argument list made of the settings object and one value, then
 * picks the call by its method number. It replies through replyTo: setters reply [null], and the
 * user agent getter replies with its string.
 */
package pigeon

import android.webkit.WebSettings
import messaging.MessageHandler

/** Applies the WebSettings channels' calls to an android.webkit.WebSettings. */
class WebSettingsApi(val registrar: ApiRegistrar?) {
    fun setDomStorageEnabled(settings: WebSettings, flag: Boolean) = settings.setDomStorageEnabled(flag)

    fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean) =
        settings.setJavaScriptCanOpenWindowsAutomatically(flag)

    fun setSupportMultipleWindows(settings: WebSettings, support: Boolean) = settings.setSupportMultipleWindows(support)

    fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean) = settings.setJavaScriptEnabled(flag)

    /**
     * userAgent may be null and is passed to WebSettings unchanged.
     */
    fun setUserAgentString(settings: WebSettings, userAgent: String?) = settings.setUserAgentString(userAgent)

    fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean) =
        settings.setMediaPlaybackRequiresUserGesture(require)

    fun setSupportZoom(settings: WebSettings, support: Boolean) = settings.setSupportZoom(support)

    fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean) = settings.setLoadWithOverviewMode(overview)

    fun setUseWideViewPort(settings: WebSettings, use: Boolean) = settings.setUseWideViewPort(use)

    fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean) = settings.setDisplayZoomControls(enabled)

    fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean) = settings.setBuiltInZoomControls(enabled)

    fun setAllowFileAccess(settings: WebSettings, enabled: Boolean) = settings.setAllowFileAccess(enabled)

    fun setAllowContentAccess(settings: WebSettings, enabled: Boolean) = settings.setAllowContentAccess(enabled)

    fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean) = settings.setGeolocationEnabled(enabled)

    /**
     * Channel integers can arrive as Int or Long, so the handler widens them through Number and
     * this narrows back to Int; 150 stays 150, and a value outside the Int range keeps only its
     * low 32 bits.
     */
    fun setTextZoom(settings: WebSettings, textZoom: Long) = settings.setTextZoom(textZoom.toInt())

    fun getUserAgentString(settings: WebSettings): String = settings.userAgentString

    /** mode is one of WebSettings' MIXED_CONTENT_* values. */
    fun setMixedContentMode(settings: WebSettings, mode: Long) = settings.setMixedContentMode(mode.toInt())
}

/** The WebSettings channels, by the numbers that PluginSupport.setUpWebSettings ties to their names. */
class WebSettingsMessageHandler(private val api: WebSettingsApi, private val method: Int) : MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: (Any?) -> Unit) = replyTo(reply) {
        val args = message as List<*>
        // args[0] must already be a WebSettings object; any other value fails the cast and comes
        // back as an error reply.
        val settings = args[0] as WebSettings
        // The numbers are positional. 2 takes a nullable String, 13 takes no second argument, 12
        // and 14 accept any Number, and every other setter expects a Boolean in args[1].
        when (method) {
            0 -> api.setDomStorageEnabled(settings, args[1] as Boolean)
            1 -> api.setJavaScriptEnabled(settings, args[1] as Boolean)
            2 -> api.setUserAgentString(settings, args[1] as String?)
            3 -> api.setMediaPlaybackRequiresUserGesture(settings, args[1] as Boolean)
            4 -> api.setSupportZoom(settings, args[1] as Boolean)
            5 -> api.setLoadWithOverviewMode(settings, args[1] as Boolean)
            6 -> api.setUseWideViewPort(settings, args[1] as Boolean)
            7 -> api.setDisplayZoomControls(settings, args[1] as Boolean)
            8 -> api.setBuiltInZoomControls(settings, args[1] as Boolean)
            9 -> api.setAllowFileAccess(settings, args[1] as Boolean)
            10 -> api.setAllowContentAccess(settings, args[1] as Boolean)
            11 -> api.setGeolocationEnabled(settings, args[1] as Boolean)
            12 -> api.setTextZoom(settings, (args[1] as Number).toLong())
            // Only method 13 returns a value, so its reply is [agent string].
            13 -> api.getUserAgentString(settings)
            14 -> api.setMixedContentMode(settings, (args[1] as Number).toLong())
            15 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, args[1] as Boolean)
            // An unknown number throws inside replyTo, so the caller gets an error reply rather
            // than a crash.
            16 -> api.setSupportMultipleWindows(settings, args[1] as Boolean)
            else -> throw IllegalArgumentException("Unknown method $method")
        }
    }
}
