/*
 * Tests the conversion of push messages in both directions. buildRemoteMessage reads the fields
 * under the "message" key into a PushMessage, and remoteMessageToMap turns a PushMessage, whether
 * built or made from a raw Bundle, back into a map of named fields. The raw-bundle test shows
 * which wire keys are renamed, parsed, skipped or gathered into a notification map.
 */
package app.webview.support

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shared.PushMessage

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun buildRemoteMessageAndRemoteMessageToMapRoundTrip() {
        val fields = mapOf("to" to "topic", "collapseKey" to "news", "messageId" to "m1", "messageType" to "chat", "ttl" to 60)
        val message = PluginSupport.buildRemoteMessage(mapOf("message" to fields + ("data" to mapOf("a" to "1", "b" to "2"))))
        // The round trip returns every field given and adds sentTime 0L, since none was supplied.
        assertEquals(
            fields + mapOf("sentTime" to 0L, "data" to mapOf("a" to "1", "b" to "2")),
            PluginSupport.remoteMessageToMap(message)
        )
        // An empty "to" is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            PluginSupport.buildRemoteMessage(mapOf("message" to mapOf("to" to "")))
        }
    }

    @Test
    fun remoteMessageToMapReadsTheNotificationAndSkipsReservedKeys() {
        val bundle = Bundle()
        // Keys starting with "google." or "gcm." stay out of data, while message_id and key remain
        // in data; message_id is also copied to messageId.
        mapOf(
            "from" to "sender", "message_id" to "m2", "google.ttl" to "soon", "google.sent_time" to "42",
            "gcm.n.title" to "Hi", "gcm.n.title_loc_args" to "[\"x\",\"y\"]", "gcm.n.android_channel_id" to "alerts",
            "gcm.n.icon" to "bell", "gcm.n.link" to "https://example.com/a", "gcm.n.notification_count" to "3",
            "gcm.n.visibility" to "one", "gcm.n.tag" to "t", "gcm.other" to "x", "google.c.a" to "x", "key" to "value"
        ).forEach { (key, value) -> bundle.putString(key, value) }
        val map = PluginSupport.remoteMessageToMap(PushMessage(bundle))
        assertEquals("sender", map["from"])
        assertEquals("m2", map["messageId"])
        // The non-numeric ttl "soon" gives 0, while the string sent_time "42" is parsed to the
        // Long 42.
        assertEquals(0, map["ttl"])
        assertEquals(42L, map["sentTime"])
        assertEquals(mapOf("message_id" to "m2", "key" to "value"), map["data"])
        // The JSON array in title_loc_args becomes a list and the count "3" becomes an Int; the
        // non-numeric visibility "one" does not appear in the result.
        assertEquals(
            mapOf(
                "title" to "Hi", "titleLocArgs" to listOf("x", "y"),
                "android" to mapOf("channelId" to "alerts", "smallIcon" to "bell", "link" to "https://example.com/a", "count" to 3, "tag" to "t")
            ),
            map["notification"]
        )
        // A bundle with no notification keys gives a null notification, not an empty map.
        assertNull(PluginSupport.remoteMessageToMap(PushMessage(Bundle()))["notification"])
    }
}
