/*
 * Holds the sentinel and the unboxing step that ScopedCoroutine relies on; unbox returns its
 * argument unchanged.
 */
package jobstate

object JobStates {
    /** Given by a completion that still waits for children: the caller is told that the coroutine suspended. */
    @JvmField
    val WAITING_CHILDREN = Any()

    /** The value of a completed state. States are kept just as completeOnce was given them, so it is the state. */
    @JvmStatic
    fun unbox(state: Any?): Any? = state
}
