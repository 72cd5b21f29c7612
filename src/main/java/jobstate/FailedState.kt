package jobstate

/** The state of a coroutine that failed with cause. */
class FailedState(@JvmField val cause: Throwable, @JvmField val handled: Boolean)
