/*
 * Module startup hook that passes the app context and SDK config on to the media upload service.
 */
package app.optional.mediaupload

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService

class MediaUploadLifecycle : ModuleLifecycle {
    /**
     * Any service registered for IMediaUploadService that is not a MediaUploadService makes this
     * cast throw ClassCastException.
     */
    override fun onInit(app: Context, sdkConfig: SdkConfig) {
        (ModuleManager.getService(IMediaUploadService::class.java) as MediaUploadService).onInit(app, sdkConfig)
    }
}
