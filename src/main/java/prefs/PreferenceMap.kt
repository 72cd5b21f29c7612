/*
 * Wraps a name-to-value map that typed keys read and write, with an unchecked cast on read.
 */
package prefs

/** Preferences by key name. */
class PreferenceMap(internal val values: HashMap<String, Any?> = HashMap()) {
    @Suppress("UNCHECKED_CAST")
    fun <T> valueOf(key: PreferenceKey<T>): T? = values[key.name] as T?

    operator fun <T> set(key: PreferenceKey<T>, value: T) {
        values[key.name] = value
    }
}
