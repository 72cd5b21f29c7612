package permissions

import android.content.Context

object AppOpsHelper {
    /** The package name that the context's app ops are checked for. */
    @JvmStatic
    fun opPackageName(context: Context): String = context.opPackageName
}
