package arraymap

/** A small map: android.util.ArrayMap under this name. */
typealias CompactMap<K, V> = android.util.ArrayMap<K, V>
