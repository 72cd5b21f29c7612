package suspension

object SuspendMarker {
    /** kotlin's marker for a suspended call. */
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
