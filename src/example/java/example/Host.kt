/*
 * The host's part that the example and the tests share: the framework's start of the module (the
 * image server stand-in, a signed-in user, the framework's services and the module's, then
 * MediaUploadLifecycle), and the device: the user, gallery and camera that answer the activities
 * that the module starts.
 */
package example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.optional.mediaupload.MediaUploadLifecycle
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaAccessActivity
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.ProxyPermissionActivity
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import imageserver.ImageServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileInputStream

object Host {
    const val IMAGE_TOKEN = "example-image-token"
    const val USER = "example-user"

    fun start(app: Application, maxImageKb: Int = 1024): ImageServer {
        val server = ImageServer(setOf(IMAGE_TOKEN), setOf(USER), maxImageKb, "16:9").start()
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

/** The user, the gallery and the camera, around a game Activity. */
class Device(private val app: Application) {
    val game: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

    /** The image that the gallery and the camera give. */
    lateinit var image: File

    /** The permissions that the user denies on the permission screen; the others are granted. */
    var deny = emptySet<String>()

    /** False when the user backs out of the gallery or the camera. */
    var pick = true

    /** True when the system recreates the module's screen while the user answers it. */
    var recreate = false

    init {
        val camera = ActivityInfo().apply {
            packageName = "example.camera"
            name = "example.camera.CameraActivity"
            applicationInfo = ApplicationInfo().apply { packageName = "example.camera"; flags = ApplicationInfo.FLAG_SYSTEM }
        }
        shadowOf(app.packageManager).addOrUpdateActivity(camera)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = camera })
    }

    /** Runs the main thread, answering what the module starts, until done (30 s at most). */
    fun runUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) answer(intent) else Thread.sleep(10)
        }
        return done()
    }

    /** The gallery's content:// Uri of the image. */
    fun galleryUri(): Uri {
        val uri = Uri.parse("content://example.gallery/images/${image.name}")
        val file = image
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    private fun answer(intent: Intent) {
        val screen = intent.component?.className
        if (screen != ProxyPermissionActivity::class.java.name && screen != MediaAccessActivity::class.java.name) return
        game.pause()
        if (screen == ProxyPermissionActivity::class.java.name) {
            val controller = Robolectric.buildActivity(ProxyPermissionActivity::class.java, intent).setup()
            if (recreate) controller.recreate()
            val permissions = intent.getStringArrayExtra(MediaUploadService.KEY_PERMISSIONS)!!
            val granted = permissions.filter { it !in deny }
            println("   the user grants $granted")
            shadowOf(app).grantPermissions(*granted.toTypedArray())
            controller.get().onRequestPermissionsResult(intent.getIntExtra(MediaUploadService.KEY_REQUEST_CODE, 0),
                    permissions, IntArray(permissions.size) { if (permissions[it] in deny) -1 else 0 })
            controller.pause().stop().destroy()
        } else {
            val controller = Robolectric.buildActivity(MediaAccessActivity::class.java, intent).setup()
            val request = shadowOf(controller.get()).nextStartedActivityForResult
            if (recreate) controller.recreate()
            val result = if (!pick) {
                Activity.RESULT_CANCELED to null
            } else if (request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                app.contentResolver.openOutputStream(output)!!.use { it.write(image.readBytes()) }
                Activity.RESULT_OK to null
            } else {
                Activity.RESULT_OK to Intent().setData(galleryUri())
            }
            shadowOf(controller.get()).receiveResult(request.intent, result.first, result.second)
            controller.pause().stop().destroy()
        }
        game.resume()
    }
}
