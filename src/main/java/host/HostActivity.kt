package host

/** The activity handed to createIntent and parseIntentResult. */
typealias HostActivity = android.app.Activity
