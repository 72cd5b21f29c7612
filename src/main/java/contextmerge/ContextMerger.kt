/*
 * Merges one element into an accumulated coroutine context, removing any element under the same
 * key first, so the element folded in replaces the older one.
 */
package contextmerge

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The fold step of plusContext: each element folded in replaces the one of its key in the context accumulated so far.
 */
class ContextMerger(val selector: Int) : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(accumulated: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        val removed = accumulated.minusKey(element.key)
        // When nothing else remains, the element is returned by itself.
        return if (removed === EmptyCoroutineContext) element else removed + element
    }
}
