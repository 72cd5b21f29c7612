package textutil

object TextChecks {
    /** True when text is empty or holds only white space. */
    @JvmStatic
    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}
