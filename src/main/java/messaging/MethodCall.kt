package messaging

/** A call of method that arrived on a channel, with its arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under key when the arguments are a Map; null without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
