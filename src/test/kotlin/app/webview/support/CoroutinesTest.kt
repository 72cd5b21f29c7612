/*
 * Checks the coroutine helpers in PluginSupport using hand-built continuations that record what
 * they receive, and two small context elements under separate keys. It covers the immediate and
 * the suspended path of startUndispatchedOrReturn, the once-only completion, and how context
 * merging, lookup and key removal treat a single element.
 */
package app.webview.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import scope.ScopedCoroutine
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class CoroutinesTest {
    private class Name(val name: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
    }

    private class Id(val id: Int) : AbstractCoroutineContextElement(Id) {
        companion object Key : CoroutineContext.Key<Id>
    }

    private val resumed = ArrayList<Result<Any?>>()
    /**
     * Records every result the coroutine forwards, so a test can check what reached the caller and
     * when.
     */
    private val coroutine = ScopedCoroutine(EmptyCoroutineContext, Continuation(EmptyCoroutineContext) { resumed.add(it) })

    /**
     * The cast lets a suspend lambda with a receiver be passed as the plain two-argument function
     * that startUndispatchedOrReturn takes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(block: suspend Any?.() -> Any?) =
        PluginSupport.startUndispatchedOrReturn(coroutine, coroutine, block as (Any?, Any?) -> Any?)

    @Test
    fun startUndispatchedOrReturnGivesTheValueOrRethrows() {
        assertEquals("value", start { "value" })
        // The immediate value already completed the coroutine, so a further completion throws.
        assertThrows(IllegalStateException::class.java) { coroutine.completeOnce("again") }

        val failure = IOException("boom")
        val other = ScopedCoroutine(EmptyCoroutineContext, Continuation(EmptyCoroutineContext) {})
        assertSame(failure, assertThrows(IOException::class.java) {
            // A block that throws before suspending rethrows to the caller as the very same
            // exception object.
            PluginSupport.startUndispatchedOrReturn(other, other) { _, _ -> throw failure }
        })
    }

    @Test
    fun suspendedBlockResumesTheCallerWhenItCompletes() {
        var saved: Continuation<String>? = null
        // The block suspends, so the suspension marker comes back and nothing reaches the recorder
        // yet.
        assertSame(COROUTINE_SUSPENDED, start { suspendCoroutine<String> { saved = it } + "!" })
        assertTrue(resumed.isEmpty())
        saved!!.resume("done")
        // Resuming runs the rest of the block, which appends "!", and the coroutine passes "done!"
        // on.
        assertEquals(listOf(Result.success("done!")), resumed)

        val failure = IOException("late")
        val failed = ArrayList<Result<Any?>>()
        val other = ScopedCoroutine(EmptyCoroutineContext, Continuation(EmptyCoroutineContext) { failed.add(it) })
        val block: suspend Any?.() -> Any? = { suspendCoroutine<String> { saved = it } }
        @Suppress("UNCHECKED_CAST")
        PluginSupport.startUndispatchedOrReturn(other, other, block as (Any?, Any?) -> Any?)
        // A late exception reaches the caller's continuation as a failure carrying the same
        // object.
        saved!!.resumeWithException(failure)
        assertSame(failure, failed.single().exceptionOrNull())
    }

    @Test
    fun plusContextKeepsOneElementPerKey() {
        val ada = Name("ada")
        val bob = Name("bob")
        val id = Id(1)
        // Adding the empty context leaves the original element itself.
        assertSame(ada, PluginSupport.plusContext(ada, EmptyCoroutineContext))
        assertSame(bob, PluginSupport.plusContext(ada, bob))
        val both = PluginSupport.plusContext(ada, id)
        assertSame(ada, both[Name])
        assertSame(id, both[Id])
        // With a combined right side, bob replaces ada and id is added.
        val replaced = PluginSupport.plusContext(ada, bob + id)
        assertSame(bob, replaced[Name])
        assertSame(id, replaced[Id])
    }

    @Test
    fun getElementByKeyAndMinusKeyElementAnswerForTheElementsOwnKey() {
        val ada = Name("ada")
        assertSame(ada, PluginSupport.getElementByKey(ada, Name))
        assertNull(PluginSupport.getElementByKey(ada, Id))
        // Removing an element's own key leaves the empty context, while removing another key
        // leaves the element.
        assertSame(EmptyCoroutineContext, PluginSupport.minusKeyElement(ada, Name))
        assertSame(ada, PluginSupport.minusKeyElement(ada, Id))
    }
}
