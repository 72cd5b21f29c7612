/*
 * Maps objects to Long identifiers and back. addHostCreatedInstance fills all three maps.
 * getInstance reads only the weak map, so an instance can still be found by its identifier after
 * removeStrongReference, until it is collected. clear empties everything.
 */
package pigeon

import messaging.MessageHandler
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The instance manager: gives each instance an identifier that the channels use in its place. An instance is held
 * weakly by its identifier, and strongly until removeStrongReference or clear.
 */
class InstanceManagerApi {
    /**
     * The keys are held weakly, so this reverse lookup does not keep an instance alive; lookups go
     * through the instance's equals and hashCode.
     */
    private val identifiers = WeakHashMap<Any, Long>()
    private val weakInstances = HashMap<Long, WeakReference<Any>>()
    /**
     * This is the only strong hold; removing an entry here lets the instance be collected.
     */
    private val strongInstances = HashMap<Long, Any>()
    private var nextIdentifier = 0L

    /** Adds an instance made on this side and gives its identifier. */
    fun addHostCreatedInstance(instance: Any): Long {
        // Identifiers start at 0 and only grow; clear does not reset the counter.
        val identifier = nextIdentifier++
        identifiers[instance] = identifier
        weakInstances[identifier] = WeakReference(instance)
        strongInstances[identifier] = instance
        return identifier
    }

    fun getIdentifier(instance: Any): Long? = identifiers[instance]

    fun getInstance(identifier: Long): Any? = weakInstances[identifier]?.get()

    /** Lets go of the strong reference, giving the instance it held, or null when there was none. */
    fun removeStrongReference(identifier: Long): Any? = strongInstances.remove(identifier)

    fun clear() {
        identifiers.clear()
        weakInstances.clear()
        strongInstances.clear()
    }
}

/** The instance manager's channels: 0 removeStrongReference(identifier), 1 clear. */
class InstanceManagerHandler(private val api: InstanceManagerApi, private val method: Int) : MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: (Any?) -> Unit) = replyTo(reply) {
        when (method) {
            0 -> {
                // The removed instance is discarded, so the reply is null.
                api.removeStrongReference(((message as List<*>)[0] as Number).toLong())
                null
            }
            1 -> api.clear()
            else -> throw IllegalArgumentException("Unknown method $method")
        }
    }
}
