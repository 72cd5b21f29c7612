/*
 * Checks that PluginSupport's DataStore edit helper persists preferences under
 * files/datastore/<name>, so that a fresh PreferenceStore with the same name reads earlier edits
 * back. Also checks that the lookup helper falls back to a default for an absent key. Both tests
 * write under the Robolectric application's files directory.
 */
package app.webview.support

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PreferenceKey
import prefs.PreferenceMap
import storage.PreferenceStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val name = PreferenceKey<String>("name")
    private val count = PreferenceKey<Int>("count")

    @Suppress("UNCHECKED_CAST")
    private fun edit(store: PreferenceStore, change: suspend (PreferenceMap) -> Unit) = runBlocking {
        PluginSupport.runDataStoreEdit(store, change as (Any?, Any?) -> Any?) as PreferenceMap
    }

    @Test
    fun runDataStoreEditWritesTheFileThatANewStoreReadsBack() {
        assertEquals(File(context.filesDir, "datastore/settings"), PluginSupport.datastoreFile(context, "settings"))
        val edited = edit(PreferenceStore(context, "settings")) {
            it[name] = "ada"
            it[count] = 1
        }
        assertEquals("ada", edited.valueOf(name))
        assertEquals(1, edited.valueOf(count))

        // This second store only writes count, yet name from the first edit is still read back,
        // which proves the first edit reached the file.
        val reread = edit(PreferenceStore(context, "settings")) { it[count] = 2 }
        assertEquals("ada", reread.valueOf(name))
        assertEquals(2, reread.valueOf(count))
    }

    @Test
    fun getPreferenceOrDefaultGivesTheStoredValueElseTheDefault() {
        val preferences = edit(PreferenceStore(context, "other")) { it[name] = "ada" }
        assertEquals("ada", PluginSupport.getPreferenceOrDefault(preferences, name, "none"))
        // count was never written to this store, so the default 7 is returned.
        assertEquals(7, PluginSupport.getPreferenceOrDefault(preferences, count, 7))
    }
}
