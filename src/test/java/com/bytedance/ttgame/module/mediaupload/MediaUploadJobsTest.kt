/*
 * Each test runs one job of the module end to end, on the host that HostTest starts, with the
 * Device answering any screens. Uploads go to the image server. The fetch tests read the returned
 * URLs back over HTTP and compare them with the device's image bytes. The bridge test reaches the
 * module by name through ModuleInitializer, as scripts do.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.net.Uri
import app.main.ModuleInitializer
import com.bytedance.ttgame.sdk.module.bridge.IResultCallback
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

/** One test for each job, through the module as the host joins it. */
class MediaUploadJobsTest : HostTest() {

    /**
     * Both onSuccess and onFailed store the map, so the job counts as done either way. The map's
     * code entry tells the two apart.
     */
    class Bridge : Answer(), IResultCallback {
        var result: Map<String, Any?>? = null
        override val done get() = result != null

        override fun onSuccess(result: Map<String, Any?>) {
            this.result = result
        }

        override fun onFailed(result: Map<String, Any?>) {
            this.result = result
        }
    }

    @Test
    fun initKeepsTheBridgeModuleWhoseUploadImageUploads() {
        // Looked up by name, as the bridge does. The test expects the setup in Host.start to have
        // kept the module under this name.
        val module = ModuleInitializer.getModule("UploadImageModule")!!
        val uri = Uri.fromFile(device.image).toString()
        val result = answer(Bridge()) { module.handleMethod("uploadImage", hashMapOf("path" to uri), it) }.result!!
        assertEquals(0, result["code"])
        assertEquals(device.image.path, result["path"])
        assertEquals("https://${server.host}/${result["uri"]}?tpl=origin", result["url"])
        // A method name the module does not handle is expected to answer code -10001 through the
        // same callback.
        assertEquals(-10001, answer(Bridge()) { module.handleMethod("download", hashMapOf<String, String>(), it) }.result!!["code"])
    }

    @Test
    fun uploadWithReviewAnswersTheReviewAndThePath() {
        // Only write storage is denied. The test expects an upload with review to succeed anyway.
        device.deny = setOf(WRITE_EXTERNAL_STORAGE)
        val upload = upload(mutableMapOf("file_path" to device.image.path, "image_token" to Host.IMAGE_TOKEN))
        assertEquals(100L, upload.progress.last())
        assertEquals(true, upload.result!!.reviewResult)
        assertEquals(device.image.path, upload.result!!.imagePath)
    }

    @Test
    fun uploadWithoutReviewAnswersTheCdnUrlAndTheStoreUri() {
        val result = upload(noReview(device.image)).result!!
        assertTrue(result.storeUri!!.isNotEmpty())
        assertEquals("https://${server.host}/${result.storeUri}?tpl=origin", result.imageUrl)
    }

    @Test
    fun fetchGameImageAnswersAUrlThatServesTheUploadedBytes() {
        val storeUri = upload(noReview(device.image)).result!!.storeUri!!
        val url = answer(Fetch()) { service.fetchGameImage(game, storeUri, null, it) }.url!!
        assertArrayEquals(device.image.readBytes(), URL(url).readBytes())
    }

    @Test
    fun fetchGameImagesAnswersTheUrlOfEachStoredImage() {
        val storeUri = upload(noReview(device.image)).result!!.storeUri!!
        val urls = answer(Fetch()) { service.fetchGameImages(game, arrayOf(storeUri, "unknown"), null, it) }.urls!!
        // The unknown uuid is left out of the answer. The stored one maps to the server URL
        // followed by the storeUri.
        assertEquals(mapOf(storeUri to server.url + storeUri), urls)
    }

    @Test
    fun oneKeyUploadFromTheGalleryUploadsThePickedImage() {
        val result = oneKey(MediaUploadService.PHOTO_ALBUM).result!!
        // Reads the stored image back from the server to check that the picked bytes were uploaded
        // unchanged.
        assertArrayEquals(device.image.readBytes(), URL(server.url + result.storeUri).readBytes())
    }

    @Test
    fun accessLocalImageFromTheGalleryAndTheCamera() {
        // Both sources hand back the same 400x300 PNG, so both are expected to report that size
        // and the file's exact length.
        for (source in listOf(MediaUploadService.PHOTO_ALBUM, MediaUploadService.CAMERA)) {
            val result = access(source).result!!
            assertEquals("400x300", "${result.imageWidth}x${result.imageHeight}")
            assertEquals(device.image.length(), result.fileSize)
            assertEquals("image/jpeg", result.mime)
        }
        // Device now recreates MediaAccessActivity after the camera request has started and before
        // the result arrives. The answer must still carry the full file.
        device.recreate = true
        assertEquals(device.image.length(), access(MediaUploadService.CAMERA).result!!.fileSize)
    }
}
