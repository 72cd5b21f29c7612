package coroutinecontext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** kotlin.coroutines' CoroutineContext, its Element and its Key under these names. */
typealias ExecutionContext = CoroutineContext
typealias ContextElement = CoroutineContext.Element
typealias ContextKey<E> = CoroutineContext.Key<E>

object EmptyContext {
    @JvmField
    val INSTANCE: ExecutionContext = EmptyCoroutineContext
}
