/*
 * The host's part: plays the game framework that loads the module, the game that calls it, and the
 * user, gallery and camera that answer it, under Robolectric (the Android host here). Run:
 *   mvn -B test -Dtest=HostExample [-Dimages=a.png,b.jpg]
 */
package example

import android.app.Application
import app.main.ModuleInitializer
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.*
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Robolectric gives the test an Application and shadows for the package manager, the content
 * resolver and started activities. Device and Host.start rely on these shadows to answer the
 * module's screens without a real device.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class HostExample {
    /**
     * The single Application shared by Host.start, the Device and the image files written by
     * writeImages.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var device: Device
    /**
     * Shared by every job. job clears it before each start, and every callback except onUploading
     * sets it. Device.runUntil polls it to know when a job has answered.
     */
    private var done = false

    @Test
    fun run() {
        // Reads the images as a comma-separated list and drops blank entries. For example,
        // "a.png,,b.jpg" gives two files. With no property the list is empty, and the loop below
        // falls back to writeImages.
        val images = System.getProperty("images").orEmpty().split(",").filter { it.isNotBlank() }.map(::File)
        // Must come before the service lookup below, since Host.start registers
        // IMediaUploadService. It also signs in the user that the image server knows.
        val server = Host.start(app)
        device = Device(app)
        val game = device.game
        val service = ModuleManager.getService(IMediaUploadService::class.java)!!
        // Each file becomes the Device's image, so the gallery and camera answers in every job
        // below hand back this file.
        for (file in images.ifEmpty { writeImages() }) {
            device.image = file
            println("== $file")
            val storeUris = ArrayList<String>()
            // The two upload jobs share this callback, so every non-empty storeUri they report is
            // kept in order. The fetch jobs below read this list.
            val upload = printing { if (!it.storeUri.isNullOrEmpty()) storeUris.add(it.storeUri!!) }
            job("uploadGameImage, review") {
                service.uploadGameImage(game.get(), mutableMapOf("file_path" to file.path, "image_token" to Host.IMAGE_TOKEN), upload)
            }
            job("uploadGameImage, no review") {
                service.uploadGameImage(game.get(), mutableMapOf("file_path" to file.path, "need_review" to "false"), upload)
            }
            // Falls back to an empty uuid when no upload stored one, so the job still runs and
            // prints whatever the service answers.
            job("fetchGameImage") { service.fetchGameImage(game.get(), storeUris.firstOrNull() ?: "", "one", downloadOne) }
            // Passes every collected storeUri at once. The array may be empty, and
            // MediaUploadRulesTest expects code 7 in that case.
            job("fetchGameImages") { service.fetchGameImages(game.get(), storeUris.toTypedArray(), "all", downloadAll) }
            for (source in listOf(MediaUploadService.PHOTO_ALBUM, MediaUploadService.CAMERA)) {
                // Each source starts MediaAccessActivity. Device answers it with the current
                // image, from the gallery or from the camera according to the request's action.
                job("accessLocalImage, source $source") { service.accessLocalImage(game.get(), source, false, mapOf(), access) }
            }
            job("oneKeyUploadGameImage, gallery") {
                // printing {} ignores the result. Only the printed lines and the done flag matter
                // here.
                service.oneKeyUploadGameImage(game.get(), MediaUploadService.PHOTO_ALBUM, false, mutableMapOf("need_review" to "false"), printing {})
            }
            job("bridge uploadImage") {
                // Reaches the module by name, as the script bridge would. The path is the gallery
                // content Uri, which galleryUri registers so the content resolver can read the
                // image's bytes.
                ModuleInitializer.getModule("UploadImageModule")!!.handleMethod("uploadImage", hashMapOf("path" to device.galleryUri().toString()), bridge)
            }
        }
        println("== status events")
        // Each status event is a pair of an event name and its log.
        SdkCoreData.getInstance().events.forEach { println("  ${it.first} ${it.second}") }
        println("== monitor events")
        MonitorManager.events.forEach { println("  $it") }
        // Stopped only after every file's jobs have run, since every job may contact the server.
        server.stop()
    }

    /** Runs one job, answering the activities it starts as the user, gallery and camera would. */
    private fun job(name: String, start: () -> Unit) {
        println("-- $name")
        // Cleared before start, not after. A callback may answer inside start itself, for example
        // on a parameter error, and clearing afterwards would lose that answer.
        done = false
        start()
        // Device.runUntil gives up after 30 seconds and returns the flag. The loop then moves on
        // to the next job rather than failing.
        if (!device.runUntil { done }) println("   no answer")
    }

    /** A PNG, a JPEG and a file that is not an image. */
    private fun writeImages(): List<File> {
        val dir = app.cacheDir
        // These images contain only black pixels at fixed sizes: a 320x240 PNG here and a 400x300
        // JPEG below. The text file gives the image checks a case to reject.
        val png = File(dir, "example.png").also { ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", it) }
        val jpeg = File(dir, "example.jpg").also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val text = File(dir, "example.txt").also { it.writeText("not an image") }
        return listOf(png, jpeg, text)
    }

    /**
     * Sets done on success or failure but not on progress, because an upload can report progress
     * several times before it answers.
     */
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
        // Each download, access and bridge callback ends the job through finish, whichever way it
        // answers.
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

    /**
     * Prints the answer and ends the current job by setting the flag that Device.runUntil polls.
     */
    private fun finish(line: String) {
        println("   $line")
        done = true
    }
}
