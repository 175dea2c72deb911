/*
 * Before each test, this base class clears the static event lists, starts the module through
 * Host.start with a fresh image server and builds a Device whose image is a 400x300 PNG. After
 * each test it stops the server. Tests start a service call with one of the Answer callbacks
 * through answer, which drives the device's main thread until that callback reports done. The
 * callback then holds either the result or the ErrorResponse for the test to assert on. The
 * upload, access and oneKey helpers wrap the three service calls with their usual parameters.
 */
package com.bytedance.ttgame.module.mediaupload

import android.support.v4.content.FileProvider
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import example.Device
import example.Host
import imageserver.ImageServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

/** Starts the module as the host does, with the image server stand-in and a device. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * A fresh Application for each test, which Robolectric supplies.
     */
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var server: ImageServer
    lateinit var device: Device
    /**
     * Looked up on each use, so it finds the service that this test's Host.start registered.
     */
    val service get() = ModuleManager.getService(IMediaUploadService::class.java)!!
    /**
     * Valid only after startHost has built the Device.
     */
    val game get() = device.game.get()!!

    @Before
    fun startHost() {
        // FileProvider keeps its roots across apps, but each test's app has its own files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // These lists outlive a single test. Clearing them lets tests read last() and takeLast()
        // as this test's own events.
        SdkCoreData.getInstance().events.clear()
        MonitorManager.events.clear()
        SdkMonitorManager.events.clear()
        server = Host.start(app)
        device = Device(app)
        // The default image. MediaUploadJobsTest expects its 400x300 size back from
        // accessLocalImage.
        device.image = png(400, 300)
    }

    @After
    fun stopHost() = server.stop()

    /** A PNG file; noisy pixels make a large one. */
    fun png(width: Int, height: Int, noise: Boolean = false): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // The fixed seed gives the same pixels on every run. Random colours compress poorly, so a
        // noisy PNG is much larger on disk than a plain one of the same size.
        if (noise) Random(1).let { r -> for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, r.nextInt()) }
        return File.createTempFile("image", ".png").also { ImageIO.write(image, "png", it) }
    }

    /** Runs one call to its answer. */
    fun <T : Answer> answer(callback: T, start: (T) -> Unit): T {
        // The call starts before the wait. If the callback answers synchronously, runUntil sees
        // done at once and returns.
        start(callback)
        // Fails the test when the callback has not answered within the 30 seconds that
        // Device.runUntil allows.
        assertTrue("no answer", device.runUntil { callback.done })
        return callback
    }

    fun upload(params: MutableMap<String, String>) = answer(Upload()) { service.uploadGameImage(game, params, it) }

    /**
     * Parameters for an upload with need_review set to false and no image token.
     */
    fun noReview(file: File) = mutableMapOf("file_path" to file.path, "need_review" to "false")

    fun access(source: Int, params: Map<String, String> = mapOf()) =
            answer(Access()) { service.accessLocalImage(game, source, false, params, it) }

    /**
     * The default parameters turn review off. Tests pass their own map to check the parameter
     * rules.
     */
    fun oneKey(source: Int, params: MutableMap<String, String> = mutableMapOf("need_review" to "false")) =
            answer(Upload()) { service.oneKeyUploadGameImage(game, source, false, params, it) }
}

abstract class Answer {
    /**
     * Set by every failure callback. Each subclass counts it toward done.
     */
    var error: ErrorResponse? = null
    abstract val done: Boolean
}

class Upload : Answer(), UploadImgCallback {
    val progress = ArrayList<Long>()
    var result: UploadImageResult? = null
    override val done get() = result != null || error != null

    override fun onUploadSuccess(data: UploadImageResult, extra: String?) {
        result = data
    }

    /**
     * Keeps every reported value in order. MediaUploadJobsTest expects the last one to be 100.
     */
    override fun onUploading(progress: Long, extra: String?) {
        this.progress.add(progress)
    }

    override fun onUploadFailed(error: ErrorResponse, extra: String?) {
        this.error = error
    }
}

class Access : Answer(), AccessImgCallback {
    var result: AccessImageResult? = null
    override val done get() = result != null || error != null

    override fun onAccessSuccess(data: AccessImageResult) {
        result = data
    }

    override fun onAccessFailed(error: ErrorResponse) {
        this.error = error
    }
}

/**
 * One class serves both fetchGameImage and fetchGameImages. If the many-image success delivers a
 * null map, urls stays null and done stays false, so answer reports no answer.
 */
class Fetch : Answer(), DownloadImgCallback, DownloadImagesCallback {
    var url: String? = null
    var urls: Map<String, String>? = null
    override val done get() = url != null || urls != null || error != null

    override fun onDownloadSuccess(data: DownLoadImageResult, extra: String?) {
        url = data.url
    }

    override fun onDownloadSuccess(data: Map<String, String>?, extra: String?) {
        urls = data
    }

    override fun onDownloadFailed(error: ErrorResponse, extra: String?) {
        this.error = error
    }
}
