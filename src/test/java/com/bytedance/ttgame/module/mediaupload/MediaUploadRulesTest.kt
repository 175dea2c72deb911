/*
 * These tests cover the module's answer codes and helpers, on the host that HostTest starts.
 * Parameter, sign-in, emulator, permission, cancel, image-check, server-refusal and server-down
 * cases are each driven through the public jobs, and the returned ErrorResponse code is compared.
 * Some cases call the module's pieces directly: UploadImageCallback with hand-made responses,
 * startUpload with hand-made settings, ImageUtils, UriPathResolver and FileMediaDataReader. The
 * image-check test also reads the status and monitor event lists, which HostTest clears before
 * each test.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import app.main.RetrofitResponse
import app.optional.mediaupload.FetchUploadParamResult
import app.optional.mediaupload.FileMediaDataReader
import app.optional.mediaupload.ImageInfo
import app.optional.mediaupload.ImageUtils
import app.optional.mediaupload.MediaUploadLifecycle
import app.optional.mediaupload.UploadListener
import app.optional.mediaupload.UriPathResolver
import app.optional.mediaupload.startUpload
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import app.optional.mediaupload.ReviewResult
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The rules, branches and error paths that the jobs rest on. */
class MediaUploadRulesTest : HostTest() {

    /**
     * Expected messages come from the app's own string resources, so an ErrorResponse comparison
     * checks both the code and the text.
     */
    private fun text(id: Int) = app.getString(id)

    /**
     * Upload parameters with review on, using the token that Host.start gave the image server.
     */
    private fun review(file: File) = mutableMapOf("file_path" to file.path, "image_token" to Host.IMAGE_TOKEN)

    /**
     * Returns only the error, which is null when the fetch succeeded.
     */
    private fun fetchOne(uuid: String) = answer(Fetch()) { service.fetchGameImage(game, uuid, null, it) }.error

    private fun fetchAll(uuids: Array<String>) = answer(Fetch()) { service.fetchGameImages(game, uuids, null, it) }.error

    @Test
    fun parameterChecksAnswerCode7() {
        val pathOrToken = ErrorResponse(7, text(R.string.gsdk_mediaupload_image_path_or_token_error))
        val param = ErrorResponse(7, text(R.string.gsdk_mediaupload_param_error))
        // An empty file path gives the path-or-token error. So does a real path with review left
        // on and no image token.
        assertEquals(pathOrToken, upload(noReview(File(""))).error)
        assertEquals(pathOrToken, upload(mutableMapOf("file_path" to device.image.path)).error)
        // Source 3 in oneKey and source 0 in access are expected to give the parameter error.
        assertEquals(param, oneKey(3).error)
        assertEquals(param, access(0).error)
        // With both storage permissions granted directly on the app, the test expects the bad
        // aspect values, not permissions, to decide the next two answers.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        assertEquals(param, oneKey(1, mutableMapOf("need_review" to "false", "aspect_x" to "4.5")).error)
        assertEquals(param, access(1, mapOf("aspect_y" to "wide")).error)
        // A blank uuid and an empty uuid array are both expected to answer code 7.
        assertEquals(7, fetchOne(" ")!!.code)
        assertEquals(7, fetchAll(arrayOf())!!.code)
    }

    @Test
    fun needReviewIsOffOnlyForFalseInAnyCase() {
        // Upper-case FALSE still turns review off, so the upload goes through without a token and
        // stores the image.
        assertNotEquals("", upload(mutableMapOf("file_path" to device.image.path, "need_review" to "FALSE")).result!!.storeUri)
        // The value 0 leaves review on. Without an image token this gives code 7.
        assertEquals(7, upload(mutableMapOf("file_path" to device.image.path, "need_review" to "0")).error!!.code)
    }

    @Test
    fun notSignedInAnswersCode8() {
        // Replaces the user that Host.start signed in. Both jobs are then expected to answer code
        // 8.
        GameSdkConfig.signIn("")
        assertEquals(8, upload(review(device.image)).error!!.code)
        assertEquals(8, oneKey(MediaUploadService.PHOTO_ALBUM).error!!.code)
    }

    @Test
    fun anEmulatorAnswersCode100() {
        // This fingerprint begins with generic, one of the build properties that
        // CallbackRegistry's emulator check reads.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys")
        // onInit runs again after the fingerprint change. Both jobs below are then expected to
        // answer code 100.
        MediaUploadLifecycle().onInit(app, SdkConfig())
        assertEquals(100, oneKey(MediaUploadService.PHOTO_ALBUM).error!!.code)
        assertEquals(100, access(MediaUploadService.CAMERA).error!!.code)
    }

    @Test
    fun deniedPermissionsAnswerCode13() {
        val storage = ErrorResponse(13, text(R.string.gsdk_mediaupload_permission_deny_error))
        val camera = ErrorResponse(13, text(R.string.gsdk_mediaupload_camera_permission_deny_error))
        // Denying read storage is expected to stop both the upload with review and gallery access,
        // with the storage message.
        device.deny = setOf(READ_EXTERNAL_STORAGE)
        assertEquals(storage, upload(review(device.image)).error)
        assertEquals(storage, access(MediaUploadService.PHOTO_ALBUM).error)
        // Denying the camera gives the camera message instead, for both oneKey and access with the
        // camera source.
        device.deny = setOf(CAMERA)
        assertEquals(camera, oneKey(MediaUploadService.CAMERA).error)
        assertEquals(camera, access(MediaUploadService.CAMERA).error)
        // Device now recreates ProxyPermissionActivity before it delivers the permission result.
        // The denial must still reach the callback.
        device.recreate = true
        assertEquals(camera, access(MediaUploadService.CAMERA).error)
    }

    @Test
    fun backingOutOfTheGalleryOrCameraAnswersCode14() {
        // Device then answers the gallery or camera with RESULT_CANCELED and no data, which both
        // jobs are expected to report as code 14.
        device.pick = false
        assertEquals(14, oneKey(MediaUploadService.PHOTO_ALBUM).error!!.code)
        assertEquals(14, access(MediaUploadService.CAMERA).error!!.code)
    }

    @Test
    fun imageChecksRunInOrderAndLogTheFailure() {
        // Each file fails the first check it meets. A missing file gives 9, and text saved under a
        // .png name gives 10.
        assertEquals(9, upload(review(File(app.cacheDir, "missing.png"))).error!!.code)
        assertEquals(10, upload(review(File.createTempFile("text", ".png").apply { writeText("text") })).error!!.code)
        // Two noisy PNGs: the 1400x400 one through review answers 11, and the 700x600 one without
        // review answers 2.
        assertEquals(11, upload(review(png(1400, 400, noise = true))).error!!.code)
        assertEquals(2, upload(noReview(png(700, 600, noise = true))).error!!.code)

        // The last status event comes from the 700x600 upload just above. Its log is expected to
        // carry status 0 and error_code 2.
        val (event, log) = SdkCoreData.getInstance().events.last()
        assertEquals("upload_pic_check_pic", event)
        assertEquals(listOf(0, 2), listOf(log.getInt("status"), log.getInt("error_code")))
        // Both monitor lists are expected to end with an error event and then an all event. Each
        // event holds error_code 2 inside extra.extra.
        for (events in listOf(MonitorManager.events, SdkMonitorManager.events)) {
            val reported = events.takeLast(2)
            assertEquals(listOf("gsdk_mediaupload_status_error", "gsdk_mediaupload_status_all"), reported.map { it.name })
            reported.forEach { assertEquals(2, it.extra.getJSONObject("extra").getInt("error_code")) }
        }
    }

    @Test
    fun refusalsOfTheServerAnswerTheirCodes() {
        // The image server knows only Host.IMAGE_TOKEN, so any other token is expected to answer
        // 3. A uuid it never stored answers 6.
        assertEquals(3, upload(mutableMapOf("file_path" to device.image.path, "image_token" to "unknown")).error!!.code)
        assertEquals(6, fetchOne("unknown")!!.code)
        // A user the image server was not started with is expected to answer 15.
        GameSdkConfig.signIn("stranger")
        assertEquals(15, upload(noReview(device.image)).error!!.code)

        // Drives UploadImageCallback directly with two refusals. The first is HTTP 200 whose body
        // carries code 1003. The second is HTTP 500 with no body, for which isSuccessful is false.
        // Both are expected to answer 5.
        for (refusal in listOf<RetrofitResponse<Response<ReviewResult>>>(RetrofitResponse(200, Response(1003, "refused", null)), RetrofitResponse(500, null))) {
            val upload = Upload()
            // onResponse runs synchronously here with a null call, so no main-thread loop is
            // needed before checking the error.
            UploadImageCallback(mapOf(), upload, game).onResponse(null, refusal)
            assertEquals(5, upload.error!!.code)
        }
    }

    @Test
    fun aServerThatIsDownAnswersCode1() {
        // With the server stopped, both upload modes and both fetches are expected to answer code
        // 1.
        server.stop()
        assertEquals(1, upload(review(device.image)).error!!.code)
        assertEquals(1, upload(noReview(device.image)).error!!.code)
        assertEquals(1, fetchOne("uuid")!!.code)
        assertEquals(1, fetchAll(arrayOf("uuid"))!!.code)
    }

    @Test
    fun anUploadThatTheCloudRefusesAnswersCode4() {
        var code = 0
        // Settings built by hand, beginning with the value unknown and pointing at the image
        // server's host.
        val settings = FetchUploadParamResult("unknown", server.host, 0, 0, 1, 1, 1, 1024, null, null, null)
        startUpload(settings, device.image.path, object : UploadListener {
            override fun onProgress(progress: Long) {}
            override fun onComplete(info: ImageInfo) {}
            override fun onError(errorCode: Int, message: String?) {
                code = errorCode
            }
        })
        // The listener's code starts at 0, so the loop waits for any error code. The code is then
        // asserted below, so a timeout shows up as a failed assertion.
        device.runUntil { code != 0 }
        assertEquals(4, code)
        // The failure is also expected to reach the monitor, with the same code inside
        // extra.extra.
        assertEquals(4, MonitorManager.events.last().extra.getJSONObject("extra").getInt("error_code"))
    }

    @Test
    fun imageHeadersGiveTheFormat() {
        // Latin-1 encodes each character below U+0100 as one byte, so the file holds exactly the
        // listed bytes.
        fun header(bytes: String) = File.createTempFile("head", ".bin").apply { writeBytes(bytes.toByteArray(Charsets.ISO_8859_1)) }.path
        assertEquals("png", ImageUtils.getImageExtension(device.image.path))
        assertEquals("jpg", ImageUtils.getImageExtension(header("\u00ff\u00d8\u00ff\u00e0")))
        assertEquals("bmp", ImageUtils.getImageExtension(header("BM6")))
        assertEquals("webp", ImageUtils.getImageExtension(header("RIFF")))
        // A header other than the ones above is expected to give an empty extension.
        assertEquals("", ImageUtils.getImageExtension(header("GIF89a")))
    }

    @Test
    fun uriPathResolverGivesFilePathsAndCopiesContent() {
        // A file Uri resolves to the file's own path. A content Uri is copied to a new file with
        // the same bytes, and an http Uri gives null.
        assertEquals(device.image.path, UriPathResolver.resolvePath(app, Uri.fromFile(device.image)))
        val copy = File(UriPathResolver.resolvePath(app, device.galleryUri())!!)
        assertNotEquals(device.image, copy)
        assertArrayEquals(device.image.readBytes(), copy.readBytes())
        assertNull(UriPathResolver.resolvePath(app, Uri.parse("http://example.invalid/a.png")))
        val downloads = "com.android.providers.downloads.documents"
        // Registers a documents provider for the downloads authority and sets SDK_INT to P. The
        // raw: document id is then expected to give null.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertNull(UriPathResolver.resolvePath(app, DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/a.png")))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun fileMediaDataReaderReadsTheFile() {
        val missing = FileMediaDataReader(File(app.cacheDir, "missing").path)
        // For a missing file, open and read give -1 and getValue gives 0.
        assertEquals(listOf(-1, -1), listOf(missing.open(0), missing.read(0, 0, ByteArray(4), 4)))
        assertEquals(0L, missing.getValue(0, 0))

        val file = File.createTempFile("data", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5, 6, 7)) }
        val reader = FileMediaDataReader(file.path)
        // getValue is expected to give the seven-byte file's length.
        assertEquals(7L, reader.getValue(0, 0))
        val buffer = ByteArray(4)
        // Reads four bytes from offset 2 of the bytes 1 to 7, which gives 3, 4, 5 and 6.
        assertEquals(4, reader.read(0, 2, buffer, 4))
        assertArrayEquals(byteArrayOf(3, 4, 5, 6), buffer)
        // At offset 6 only one of the seven bytes is left, so one byte is read. At offset 7 the
        // file is at its end, so zero bytes are read.
        assertEquals(1, reader.read(0, 6, buffer, 4))
        assertEquals(0, reader.read(0, 7, buffer, 4))
        reader.close(0)
        // After close, reads are expected to give -1, as for a missing file.
        assertEquals(-1, reader.read(0, 0, buffer, 4))
    }
}
