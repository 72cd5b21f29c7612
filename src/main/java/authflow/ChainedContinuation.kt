/*
 * Feeds a finished token task into a sign-in-methods lookup, so the lookup task takes the place of
 * the token task in the chain.
 */
package authflow

import app.webview.support.PluginSupport
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/** Hands the reCAPTCHA token that its task gave to target.fetchSignInMethods. */
class ChainedContinuation(val selector: Int) : Continuation<String, Task<Any?>> {
    @JvmField
    var target: PluginSupport? = null

    /**
     * target must be assigned before the token task completes; a null target makes the !! throw.
     */
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<String>): Task<Any?> = target!!.fetchSignInMethods(task.result) as Task<Any?>
}
