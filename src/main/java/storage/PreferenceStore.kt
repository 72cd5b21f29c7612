/*
 * Keeps one preference map in memory and on disk. An update reads the file, or starts empty when
 * there is no file, until a map is cached. Every update rewrites the whole file with Java
 * serialization.
 */
package storage

import android.content.Context
import app.webview.support.PluginSupport
import prefs.EditTransform
import prefs.PreferenceMap
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Preferences kept in the file PluginSupport.datastoreFile(context, name) gives, read back on first use. */
class PreferenceStore(context: Context, name: String) {
    private val file = PluginSupport.datastoreFile(context, name)
    private var data: PreferenceMap? = null

    /** Applies transform to the stored preferences, writes the result to the file and returns it. */
    suspend fun updateData(transform: EditTransform): PreferenceMap {
        // data stays null until an update succeeds, so until then each call reads the file again.
        val updated = transform.applyTo(data ?: read())
        file.parentFile?.mkdirs()
        // The map is written before data changes, so a failed write leaves the cached map as it
        // was.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(updated.values) }
        data = updated
        return updated
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(): PreferenceMap = if (file.exists()) {
        ObjectInputStream(file.inputStream()).use { PreferenceMap(it.readObject() as HashMap<String, Any?>) }
    } else {
        PreferenceMap()
    }
}
