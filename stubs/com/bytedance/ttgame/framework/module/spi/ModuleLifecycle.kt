/* Stand-in for the host framework's module start hook. */
package com.bytedance.ttgame.framework.module.spi

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

interface ModuleLifecycle {
    fun onInit(app: Context, sdkConfig: SdkConfig)
}
