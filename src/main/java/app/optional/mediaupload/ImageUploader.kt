/*
 * Uploads one local image file to the video cloud through TTImageXUploader and passes its events
 * on to an UploadListener. initUploader builds the uploader from the fetched config and starts it,
 * using the companion defaults wherever a config value is null. If building or starting throws,
 * the listener gets an init error and the error is reported. The anonymous listener maps notify
 * codes: 1 forwards progress, 4 closes the uploader and reports a cloud error, and 3 closes the
 * uploader and hands a copied ImageInfo to the callback.
 */
package app.optional.mediaupload

import com.bytedance.ttgame.module.mediaupload.R
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_IMAGE_UPLOAD_CLOUD_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_INIT_UPLOADER_ERROR
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.ss.ttuploader.TTImageXInfo
import com.ss.ttuploader.TTImageXUploader
import com.ss.ttuploader.TTImageXUploaderListener
import com.ss.ttuploader.UploadEventManager
import app.optional.mediaupload.StatusReporter.reportError
import timber.log.Timber

class ImageUploader(
        private val config: FetchUploadParamResult?,
        private val path: String,
        val callback: UploadListener?
) {
    /**
     * Set only after createUploader returns, and stays null if building threw, in which case the
     * listener's close calls do nothing.
     */
    var uploader: TTImageXUploader? = null

    private val listener: TTImageXUploaderListener = object : TTImageXUploaderListener {
        override fun onNotify(what: Int, parameter: Long, info: TTImageXInfo?) {
            // Any code other than 1, 3 and 4 is ignored.
            when (what) {
                // 上传进度
                1 -> {
                    callback?.onProgress(parameter)
                }

                // 上传失败
                4 -> {
                    uploader?.close()
                    // The message is the localized cloud error text with the error code appended,
                    // for example the text followed by 1002, or followed by "null" when info is
                    // absent.
                    callback?.onError(
                            MEDIA_IMAGE_UPLOAD_CLOUD_ERROR, SdkCoreData.getInstance()
                            .appContext.resources.getString(
                            R.string.gsdk_mediaupload_upload_vcloud_error
                    ) + "${info?.mErrcode}"
                    )
                    // 上报视频云上传失败状态
                    reportError(MEDIA_IMAGE_UPLOAD_CLOUD_ERROR, "上传视频云错误:" + info?.mErrcode)
                    // The queued upload events are logged only when the SDK debug flag was set
                    // when the companion was initialized.
                    if (isDebug()) {
                        val events = UploadEventManager.instance.popAllEvents()
                        Timber.e("Fail log: $events")
                    }
                }

                // 上传成功
                3 -> {
                    uploader?.close()
                    // With null info the uploader is still closed, but onComplete is never called,
                    // so the listener hears neither success nor error.
                    info?.let { info ->
                        callback?.onComplete(ImageInfo().also {
                            it.mFileIndex = info.mFileIndex
                            it.mProgress = info.mProgress
                            it.mErrcode = info.mErrcode
                            it.storeUri = info.mStoreUri
                            it.mMediaInfo = info.mMediaInfo
                        })
                    }
                }
            }
        }
    }

    /**
     * Nothing uploads until this is called, because the constructor does not create the uploader;
     * a second call builds and starts another uploader and overwrites the field.
     */
    fun initUploader() {
        try {
            uploader = createUploader(config, path, listener)
        } catch (e: Exception) {
            callback?.onError(
                    MEDIA_INIT_UPLOADER_ERROR,
                    SdkCoreData.getInstance().appContext.resources.getString(
                            R.string.gsdk_mediaupload_uploader_error
                    )
            )
            reportError(MEDIA_INIT_UPLOADER_ERROR, "init image uploader failed")
        }

    }

    /**
     * Every setting is applied before start(), which runs last inside apply, so the listener is
     * attached before the upload begins. With a null config, the token and host are passed as null
     * and every numeric setting uses its default.
     */
    private fun createUploader(config: FetchUploadParamResult?, path: String, listener: TTImageXUploaderListener): TTImageXUploader {
        return TTImageXUploader().apply {
            // 设置上传 token
            setUploadToken(config?.vCloudToken)

            // 启用 https 上传
            setEnableHttps(UPLOAD_ENABLE_HTTPS)

            // 设置上传图片路径
            setFilePath(1, arrayOf(path))

            // 设置视频云上传域名
            setImageUploadDomain(config?.host)

            // 添加上传监听器
            setListener(listener)

            // 设置上传失败阈值，默认值为 30
            setMaxFailTime(config?.maxFailTimes ?: DEFAULT_MAX_FAIL_TIME)

            // 设置上传分块失败重试次数，默认值为 2
            setSliceReTryCount(config?.sliceRetryCount ?: DEFAULT_SLICE_RETRY_COUNT)

            // 设置上传文件失败重试次数，默认值为 1
            setFileRetryCount(config?.fileRetryCount ?: DEFAULT_FILE_RETRY_COUNT)

            // 设置上传并发，默认值为 1
            setSocketNum(config?.socketNum ?: DEFAULT_SOCKET_NUM)

            // 设置上传分块超时时间，默认值为 40
            setSliceTimeout(config?.sliceTimeout ?: DEFAULT_SLICE_TIMEOUT)

            // 设置图片 MediaData Reader
            setMediaDataReader(FileMediaDataReader(path), 1)

            // 启动上传
            start()
        }
    }

    companion object {
        /**
         * Passed to setEnableHttps as its enable flag.
         */
        private const val UPLOAD_ENABLE_HTTPS = 1

        // 上传失败阈值，默认值为 30
        private const val DEFAULT_MAX_FAIL_TIME = 30

        // 上传分块失败重试次数，默认值为 2
        private const val DEFAULT_SLICE_RETRY_COUNT = 2

        // 上传文件失败重试次数，默认值为 1
        private const val DEFAULT_FILE_RETRY_COUNT = 1

        // 上传并发，默认值为 1
        private const val DEFAULT_SOCKET_NUM = 1

        // 上传分块超时时间，默认值为 40
        private const val DEFAULT_SLICE_TIMEOUT = 40

        // 是否启用 Debug 模式
        private val DEBUG = SdkCoreData.getInstance().isDebug

        /**
         * DEBUG is read once, when the companion is initialized, so later changes to the SDK's
         * debug flag are not seen here.
         */
        fun isDebug(): Boolean = DEBUG
    }
}
