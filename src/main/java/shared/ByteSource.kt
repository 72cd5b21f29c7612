package shared

/** A source of bytes: java.io.InputStream under this name. */
typealias ByteSource = java.io.InputStream
