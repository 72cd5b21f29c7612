package prefs

/** Names one preference; T is the type of its value. */
data class PreferenceKey<T>(val name: String)
