/* Stand-in for the host framework's permission check. */
package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {
    /** True only when every one of the permissions is granted to the context. */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
