/*
 * The host framework's start of the module, as the example and the tests do it: the image server
 * stand-in, a signed-in user, the framework's services and the module's, then MediaUploadLifecycle.
 */
package example

import android.app.Application
import app.optional.mediaupload.MediaUploadLifecycle
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import imageserver.ImageServer

object Host {
    const val IMAGE_TOKEN = "example-image-token"
    const val USER = "example-user"

    fun start(app: Application): ImageServer {
        val server = ImageServer(setOf(IMAGE_TOKEN), setOf(USER), 1024, "16:9").start()
        System.setProperty("gsdk.server.url", server.url)
        GameSdkConfig.signIn(USER)
        SdkCoreData.getInstance().appContext = app
        ModuleManager.registerService(IRetrofitService::class.java, RetrofitService())
        ModuleManager.registerService(ISecureService::class.java, SecureService())
        ModuleManager.registerService(IMediaUploadService::class.java, MediaUploadService())
        MediaUploadLifecycle().onInit(app, SdkConfig())
        return server
    }
}
