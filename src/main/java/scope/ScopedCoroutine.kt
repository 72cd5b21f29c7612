/*
 * Bridges a started block back to the caller's continuation. Results arrive through resumeWith,
 * pass through completeOnce and are forwarded to uCont.
 */
package scope

import jobstate.FailedState
import jobstate.JobStates
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * The coroutine that startUndispatchedOrReturn runs a block in. It completes once; when a block that suspended
 * resumes it, it completes and resumes uCont with the block's value or failure.
 */
class ScopedCoroutine(
    override val context: CoroutineContext,
    private val uCont: Continuation<Any?>
) : Continuation<Any?> {
    private var completed = false

    /** Completes the coroutine with state and gives the state back; a second completion throws. */
    fun completeOnce(state: Any?): Any? {
        check(!completed) { "Coroutine is already complete" }
        completed = true
        return state
    }

    override fun resumeWith(result: Result<Any?>) {
        // A failure is wrapped as an unhandled FailedState, and a success is stored as its raw
        // value.
        val state = completeOnce(result.getOrElse { FailedState(it, false) })
        // completeOnce runs first, so a second resume throws before uCont sees anything.
        uCont.resumeWith(if (state is FailedState) Result.failure(state.cause) else Result.success(JobStates.unbox(state)))
    }
}
