package results

/** A result that parseIntentResult can give at once, without starting the intent. */
class SyncResult(@JvmField val value: Any?)
