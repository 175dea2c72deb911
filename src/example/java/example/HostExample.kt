/*
 * The host's part: plays the game framework that loads the module, the game that calls it, and the
 * user, gallery and camera that answer it, under Robolectric (the Android host here). Run:
 *   mvn -B test -Dtest=HostExample [-Dimages=a.png,b.jpg]
 */
package example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import app.main.ModuleInitializer
import app.optional.mediaupload.MediaUploadLifecycle
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaAccessActivity
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.ProxyPermissionActivity
import com.bytedance.ttgame.module.mediaupload.api.*
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import imageserver.ImageServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO

@RunWith(org.robolectric.RobolectricTestRunner::class)
class HostExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var game: ActivityController<Activity>
    private lateinit var image: File
    private var done = false

    @Test
    fun run() {
        val images = System.getProperty("images").orEmpty().split(",").filter { it.isNotBlank() }.map(::File)
        val server = Host.start(app)
        installCamera()
        game = Robolectric.buildActivity(Activity::class.java).setup()
        val service = ModuleManager.getService(IMediaUploadService::class.java)!!
        for (file in images.ifEmpty { writeImages() }) {
            image = file
            println("== $file")
            val storeUris = ArrayList<String>()
            val upload = printing { if (!it.storeUri.isNullOrEmpty()) storeUris.add(it.storeUri!!) }
            job("uploadGameImage, review") {
                service.uploadGameImage(game.get(), mutableMapOf("file_path" to file.path, "image_token" to Host.IMAGE_TOKEN), upload)
            }
            job("uploadGameImage, no review") {
                service.uploadGameImage(game.get(), mutableMapOf("file_path" to file.path, "need_review" to "false"), upload)
            }
            job("fetchGameImage") { service.fetchGameImage(game.get(), storeUris.firstOrNull() ?: "", "one", downloadOne) }
            job("fetchGameImages") { service.fetchGameImages(game.get(), storeUris.toTypedArray(), "all", downloadAll) }
            for (source in listOf(MediaUploadService.PHOTO_ALBUM, MediaUploadService.CAMERA)) {
                job("accessLocalImage, source $source") { service.accessLocalImage(game.get(), source, false, mapOf(), access) }
            }
            job("oneKeyUploadGameImage, gallery") {
                service.oneKeyUploadGameImage(game.get(), MediaUploadService.PHOTO_ALBUM, false, mutableMapOf("need_review" to "false"), printing {})
            }
            job("bridge uploadImage") {
                ModuleInitializer.getModule("UploadImageModule")!!.handleMethod("uploadImage", hashMapOf("path" to galleryUri().toString()), bridge)
            }
        }
        println("== status events")
        SdkCoreData.getInstance().events.forEach { println("  ${it.first} ${it.second}") }
        println("== monitor events")
        MonitorManager.events.forEach { println("  $it") }
        server.stop()
    }

    /** Runs one job, answering the activities it starts as the user, gallery and camera would. */
    private fun job(name: String, start: () -> Unit) {
        println("-- $name")
        done = false
        start()
        val deadline = System.currentTimeMillis() + 30_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) answer(intent) else Thread.sleep(10)
        }
        if (!done) println("   no answer")
    }

    private fun answer(intent: Intent) {
        val screen = intent.component?.className
        if (screen != ProxyPermissionActivity::class.java.name && screen != MediaAccessActivity::class.java.name) return
        game.pause()
        if (screen == ProxyPermissionActivity::class.java.name) {
            val screen = Robolectric.buildActivity(ProxyPermissionActivity::class.java, intent).setup()
            val permissions = intent.getStringArrayExtra(MediaUploadService.KEY_PERMISSIONS)!!
            println("   the user grants ${permissions.joinToString()}")
            shadowOf(app).grantPermissions(*permissions)
            screen.get().onRequestPermissionsResult(intent.getIntExtra(MediaUploadService.KEY_REQUEST_CODE, 0),
                    permissions, IntArray(permissions.size))
            screen.pause().stop().destroy()
        } else {
            val screen = Robolectric.buildActivity(MediaAccessActivity::class.java, intent).setup()
            val request = shadowOf(screen.get()).nextStartedActivityForResult
            if (request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                app.contentResolver.openOutputStream(output)!!.use { it.write(image.readBytes()) }
                shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
            } else {
                shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(galleryUri()))
            }
            screen.pause().stop().destroy()
        }
        game.resume()
    }

    /** The gallery's content:// Uri of the current image. */
    private fun galleryUri(): Uri {
        val uri = Uri.parse("content://example.gallery/images/${image.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(image) }
        return uri
    }

    /** A system camera app that takes ACTION_IMAGE_CAPTURE. */
    private fun installCamera() {
        val camera = ActivityInfo().apply {
            packageName = "example.camera"
            name = "example.camera.CameraActivity"
            applicationInfo = ApplicationInfo().apply { packageName = "example.camera"; flags = ApplicationInfo.FLAG_SYSTEM }
        }
        shadowOf(app.packageManager).addOrUpdateActivity(camera)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = camera })
    }

    /** A PNG, a JPEG and a file that is not an image. */
    private fun writeImages(): List<File> {
        val dir = app.cacheDir
        val png = File(dir, "example.png").also { ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", it) }
        val jpeg = File(dir, "example.jpg").also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val text = File(dir, "example.txt").also { it.writeText("not an image") }
        return listOf(png, jpeg, text)
    }

    private fun printing(onSuccess: (UploadImageResult) -> Unit) = object : UploadImgCallback {
        override fun onUploadSuccess(data: UploadImageResult, extra: String?) {
            println("   onUploadSuccess $data")
            onSuccess(data)
            done = true
        }

        override fun onUploading(progress: Long, extra: String?) = println("   onUploading $progress")

        override fun onUploadFailed(error: ErrorResponse, extra: String?) {
            println("   onUploadFailed $error")
            done = true
        }
    }

    private val downloadOne = object : DownloadImgCallback {
        override fun onDownloadSuccess(data: DownLoadImageResult, extra: String?) = finish("onDownloadSuccess $data $extra")
        override fun onDownloadFailed(error: ErrorResponse, extra: String?) = finish("onDownloadFailed $error $extra")
    }

    private val downloadAll = object : DownloadImagesCallback {
        override fun onDownloadSuccess(data: Map<String, String>?, extra: String?) = finish("onDownloadSuccess $data $extra")
        override fun onDownloadFailed(error: ErrorResponse, extra: String?) = finish("onDownloadFailed $error $extra")
    }

    private val access = object : AccessImgCallback {
        override fun onAccessSuccess(data: AccessImageResult) = finish("onAccessSuccess $data")
        override fun onAccessFailed(error: ErrorResponse) = finish("onAccessFailed $error")
    }

    private val bridge = object : IResultCallback {
        override fun onSuccess(result: Map<String, Any?>) = finish("onSuccess $result")
        override fun onFailed(result: Map<String, Any?>) = finish("onFailed $result")
    }

    private fun finish(line: String) {
        println("   $line")
        done = true
    }
}
