/*
 * Runs a suspend edit on a copy of a preference map and returns the edited copy.
 */
package prefs

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * An edit of the preferences: the suspend transform, called as (map, continuation), changes a mutable copy, and the
 * copy is the result. completion is kept as it is given.
 */
class EditTransform(private val transform: (Any?, Any?) -> Any?, val completion: Continuation<Any?>?) {
    suspend fun applyTo(preferences: PreferenceMap): PreferenceMap {
        // The fresh HashMap keeps the edit away from the map the store currently holds; the values
        // themselves are shared.
        val copy = PreferenceMap(HashMap(preferences.values))
        // The transform's own return value is ignored; only its changes to the copy count.
        suspendCoroutineUninterceptedOrReturn<Any?> { transform(copy, it) }
        return copy
    }
}
