package formatting

/** Guava's Strings under this name, for its lenientFormat. */
typealias MessageFormatter = com.google.common.base.Strings
