/*
 * Each test calls static helpers on PluginSupport with chosen inputs and asserts exact return
 * values or exact exception messages, so those strings and values act as the helpers'
 * specification. Robolectric supplies the Android application, the permission shadow and the
 * AppOpsManager that the permission test changes. The tests share no state except PluginSupport's
 * loader thread. The loader test relies on no context loader having been set on that thread before
 * it runs.
 */
package app.webview.support

import android.Manifest
import android.app.AppOpsManager
import audio.AudioSettings
import descriptors.Descriptor
import messaging.MethodCall
import nullability.NullableDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import typeref.ClassRef
import versioning.SemanticVersion
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLClassLoader

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Runs block and requires it to throw RuntimeException or a subclass, such as
     * IllegalArgumentException or IndexOutOfBoundsException, then returns that exception's
     * message; assertThrows fails the test if nothing is thrown.
     */
    private fun message(block: () -> Unit) = assertThrows(RuntimeException::class.java, block).message

    @Test
    fun createAudioConfigTakesTheSixArgumentsInOrder() {
        val args = mapOf(
            "isSpeakerphoneOn" to true, "stayAwake" to false, "contentType" to 1,
            "usageType" to 2, "audioFocus" to 3, "audioMode" to 4
        )
        // Keys map to AudioSettings by position: isSpeakerphoneOn, stayAwake, contentType,
        // usageType, audioFocus, audioMode.
        assertEquals(AudioSettings(true, false, 1, 2, 3, 4), PluginSupport.createAudioConfig(MethodCall("configure", args)))
        // Dropping any one key, here audioMode, must throw with "<key> is required" rather than
        // fall back to a default.
        assertEquals("audioMode is required", message { PluginSupport.createAudioConfig(MethodCall("configure", args - "audioMode")) })
    }

    @Test
    fun readStreamBytesReturnsEveryByte() {
        // Each size is 2 more than a multiple of 7 (100 = 14*7+2, 5000 = 714*7+2), so the last
        // read is short; size 0 covers an empty stream.
        for (size in listOf(0, 100, 128, 5000)) {
            // toByte wraps past 127, so index 128 holds -128 and the data is not all small values.
            val bytes = ByteArray(size) { it.toByte() }
            val trickle = object : ByteArrayInputStream(bytes) {
                // Each read returns at most 7 bytes, so 5000 bytes take 715 reads before -1; the
                // helper must loop to end of stream instead of trusting one read.
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 7))
            }
            assertArrayEquals(bytes, PluginSupport.readStreamBytes(trickle))
        }
    }

    @Test
    fun toUpperSnakeCaseSplitsWordsAndCapitals() {
        // A capital starts a new word and a space also splits words, so "fooBar baz" gives FOO,
        // BAR, BAZ joined by underscores.
        assertEquals("FOO_BAR_BAZ", PluginSupport.toUpperSnakeCase("fooBar baz"))
    }

    @Test
    fun checkReflectionAvailableAndHasReturnType() {
        // The lambda's result is returned as is; ClassNotFoundException and NoSuchMethodException
        // become false, even with a null tag, while other exceptions such as IOException
        // propagate.
        assertTrue(PluginSupport.checkReflectionAvailable("tag") { true })
        assertFalse(PluginSupport.checkReflectionAvailable("tag") { false })
        assertFalse(PluginSupport.checkReflectionAvailable(null) { throw ClassNotFoundException() })
        assertFalse(PluginSupport.checkReflectionAvailable("tag") { throw NoSuchMethodException() })
        assertThrows(IOException::class.java) { PluginSupport.checkReflectionAvailable("tag") { throw IOException() } }

        val toString = Any::class.java.getMethod("toString")
        assertTrue(PluginSupport.hasReturnType(toString, String::class))
        // The match is exact: CharSequence is a supertype of String's return type, yet it gives
        // false.
        assertFalse(PluginSupport.hasReturnType(toString, CharSequence::class))
        // hashCode returns primitive int, and Int::class matches it.
        assertTrue(PluginSupport.hasReturnType(Any::class.java.getMethod("hashCode"), Int::class))
    }

    @Test
    fun unwrapFrameFindsTheClassRefUnderNullableLayers() {
        val ref = ClassRef(String::class)
        // Any depth of NullableDescriptor is peeled and the same ClassRef instance comes back; an
        // unwrapped ClassRef returns itself, and any other descriptor at the bottom gives null.
        assertSame(ref, PluginSupport.unwrapFrame(NullableDescriptor(NullableDescriptor(ref))))
        assertSame(ref, PluginSupport.unwrapFrame(ref))
        assertNull(PluginSupport.unwrapFrame(NullableDescriptor(object : Descriptor {})))
    }

    @Test
    fun parseVersionNeedsMajorMinorAndPatch() {
        // Text after "-" becomes the fourth field, and it is the empty string when there is none;
        // fewer than three numbers, blank or null input give null.
        assertEquals(SemanticVersion(1, 2, 3, "rc1"), PluginSupport.parseVersion("1.2.3-rc1"))
        assertEquals(SemanticVersion(10, 0, 7, ""), PluginSupport.parseVersion("10.0.7"))
        assertNull(PluginSupport.parseVersion("1.2"))
        assertNull(PluginSupport.parseVersion(" "))
        assertNull(PluginSupport.parseVersion(null))
    }

    @Test
    fun exceptionToListGivesMessageClassAndCause() {
        // The list holds the exception's toString, its simple class name, then "Cause: <cause
        // toString>, Stacktrace: " followed by trace text that begins with the exception's own
        // toString.
        val list = PluginSupport.exceptionToList(IllegalStateException("bad", IOException("disk")))
        assertEquals("java.lang.IllegalStateException: bad", list[0])
        assertEquals("IllegalStateException", list[1])
        assertTrue(list[2].startsWith("Cause: java.io.IOException: disk, Stacktrace: java.lang.IllegalStateException: bad"))
    }

    @Test
    fun indexAndNullChecksThrowTheirMessages() {
        // These are the boundary cases that must pass: the last element index, a position equal to
        // size, start equal to end and a zero count.
        PluginSupport.checkElementIndex(2, 3)
        PluginSupport.checkPositionIndex(3, 3)
        PluginSupport.checkPositionIndexes(1, 3, 3)
        PluginSupport.checkFromToIndexes(1, 1, 3)
        PluginSupport.checkNonNegative(0, "count")
        assertEquals("index (3) must be less than size (3)", message { PluginSupport.checkElementIndex(3, 3) })
        assertEquals("index (-1) must not be negative", message { PluginSupport.checkElementIndex(-1, 3) })
        assertEquals("negative size: -1", message { PluginSupport.checkElementIndex(0, -1) })
        assertEquals("index (4) must not be greater than size (3)", message { PluginSupport.checkPositionIndex(4, 3) })
        assertEquals("start index (-1) must not be negative", message { PluginSupport.checkPositionIndexes(-1, 2, 3) })
        assertEquals("end index (4) must not be greater than size (3)", message { PluginSupport.checkPositionIndexes(0, 4, 3) })
        assertEquals("end index (1) must not be less than start index (2)", message { PluginSupport.checkPositionIndexes(2, 1, 3) })
        assertEquals("fromIndex: 0, toIndex: 6, size: 5", message { PluginSupport.checkFromToIndexes(0, 6, 5) })
        // from greater than to throws IllegalArgumentException; only the type is checked, not the
        // message.
        assertThrows(IllegalArgumentException::class.java) { PluginSupport.checkFromToIndexes(2, 1, 5) }
        assertEquals("count cannot be negative but was: -1", message { PluginSupport.checkNonNegative(-1, "count") })
        // boundsMessage throws for a negative size instead of returning text.
        assertEquals("negative size: -2", message { PluginSupport.boundsMessage(1, -2, "index") })
        // A null key is reported before the value is looked at, and the entry prints as
        // "null=null".
        assertEquals("null key in entry: null=null", message { PluginSupport.checkKeyValueNotNull(null, null) })
        assertEquals("null value in entry: k=null", message { PluginSupport.checkKeyValueNotNull("k", null) })
    }

    @Test
    fun checkSelfPermissionAlsoChecksTheAppOp() {
        val app = RuntimeEnvironment.getApplication()
        val permission = Manifest.permission.READ_CONTACTS
        // -1 while the permission is not held, 0 once it is granted, and -2 when it is granted but
        // its app op is set to MODE_IGNORED.
        assertEquals(-1, PluginSupport.checkSelfPermission(app, permission))
        shadowOf(app).grantPermissions(permission)
        assertEquals(0, PluginSupport.checkSelfPermission(app, permission))
        app.getSystemService(AppOpsManager::class.java)!!
            .setMode(AppOpsManager.permissionToOp(permission)!!, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(-2, PluginSupport.checkSelfPermission(app, permission))
    }

    @Test
    fun getDynamiteClassLoaderGivesTheLoaderThreadsLoaderOnceSet() {
        // Order matters: the result is null until the thread has a context loader, then stays the
        // first loader seen even after the thread's loader is cleared to null.
        assertNull(PluginSupport.getDynamiteClassLoader())
        val thread = PluginSupport.loaderThread!!
        assertEquals("GmsDynamite", thread.name)
        assertEquals("dynamiteLoader", thread.threadGroup!!.name)
        assertTrue(thread.isAlive)
        val loader = URLClassLoader(arrayOf())
        thread.contextClassLoader = loader
        assertSame(loader, PluginSupport.getDynamiteClassLoader())
        thread.contextClassLoader = null
        assertSame(loader, PluginSupport.getDynamiteClassLoader())
    }
}
