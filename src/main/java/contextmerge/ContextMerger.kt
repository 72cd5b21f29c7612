package contextmerge

import coroutinecontext.ContextElement
import coroutinecontext.EmptyContext
import coroutinecontext.ExecutionContext

/**
 * The fold step of plusContext: each element folded in replaces the one of its key in the context accumulated so far.
 */
class ContextMerger(val selector: Int) : (ExecutionContext, ContextElement) -> ExecutionContext {
    override fun invoke(accumulated: ExecutionContext, element: ContextElement): ExecutionContext {
        val removed = accumulated.minusKey(element.key)
        return if (removed === EmptyContext.INSTANCE) element else removed + element
    }
}
