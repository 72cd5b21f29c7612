package versioning

/** A version major.minor.patch with its label, empty when there is none. */
data class SemanticVersion(val major: Int, val minor: Int, val patch: Int, val label: String)
