/*
 * Reads a push message's fields from a Bundle of strings. The id comes from either of two keys,
 * and data gathers the remaining string entries. When any gcm.n. key is present, the notification
 * reads each of its fields from a gcm.n.-prefixed key, once, at construction.
 */
package shared

import android.net.Uri
import android.os.Bundle
import android.util.ArrayMap
import org.json.JSONArray

/** A push message, read from its bundle's keys. */
class PushMessage(@JvmField val bundle: Bundle) {
    /**
     * The google.-prefixed id is preferred, and the plain key is the fallback when it is absent.
     */
    fun messageId(): String? = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    /** Every string entry but from, message_type, collapse_key and the google. and gcm. keys. */
    fun data(): Map<String, String> {
        val data = ArrayMap<String, String>()
        for (key in bundle.keySet()) {
            if (key == "from" || key == "message_type" || key == "collapse_key" ||
                key.startsWith("google.") || key.startsWith("gcm.")
            ) {
                continue
            }
            // A value that is not a String makes getString return null, so it is skipped rather
            // than converted to text.
            bundle.getString(key)?.let { data[key] = it }
        }
        return data
    }

    /** The notification, when the bundle has a gcm.n. key. */
    fun notification(): Notification? =
        if (bundle.keySet().any { it.startsWith("gcm.n.") }) Notification(bundle) else null

    /**
     * The properties are computed in declaration order during construction, so later changes to
     * the bundle do not show.
     */
    class Notification(private val bundle: Bundle) {
        val title = text("title")
        val titleLocKey = text("title_loc_key")
        val titleLocArgs = textArray("title_loc_args")
        val body = text("body")
        val bodyLocKey = text("body_loc_key")
        val bodyLocArgs = textArray("body_loc_args")
        val channelId = text("android_channel_id")
        val clickAction = text("click_action")
        val color = text("color")
        val icon = text("icon")
        val imageUrl = text("image")
        /**
         * Uri.parse does not validate, so any string gives a Uri.
         */
        val link: Uri? = text("link")?.let { Uri.parse(it) }
        val notificationCount = number("notification_count")
        val notificationPriority = number("notification_priority")
        val sound = text("sound")
        val ticker = text("ticker")
        val visibility = number("visibility")
        val tag = text("tag")

        private fun text(key: String): String? = bundle.getString("gcm.n.$key")

        /**
         * A missing or non-numeric value gives null; for example "5" gives 5 and "high" gives
         * null.
         */
        private fun number(key: String): Int? = text(key)?.toIntOrNull()

        /** A JSON array of strings. */
        private fun textArray(key: String): Array<String>? =
            text(key)?.let { JSONArray(it) }?.let { array -> Array(array.length()) { array.getString(it) } }
    }
}
