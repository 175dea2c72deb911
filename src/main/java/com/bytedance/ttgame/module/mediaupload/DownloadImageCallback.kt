/*
 * Turns a Retrofit response carrying a DownLoadImageResult into calls on DownloadImgCallback,
 * passing the caller's tag through unchanged so it can match the answer to its request. A response
 * counts as success only when it is HTTP-successful and its body code is 0. Any other response
 * reports error 6, and a transport failure reports error 1. Each failure is also sent to
 * StatusReporter with the same localized message.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import app.main.RetrofitCallback
import app.main.RetrofitResponse
import app.optional.mediaupload.StatusReporter
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_FETCH_URL_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_NETWORK_ERROR
import com.bytedance.ttgame.module.mediaupload.api.Response

class DownloadImageCallback(private val callback: DownloadImgCallback,
                            private val tag: String?,
                            private val activity: Activity)
    : RetrofitCallback<Response<DownLoadImageResult>> {

    override fun onResponse(call: Call<Response<DownLoadImageResult>>?, rawRsp: RetrofitResponse<Response<DownLoadImageResult>>?) {
        if (rawRsp?.isSuccessful == true && rawRsp.body().code == MediaUploadService.SUCCESS) {
            // A null data field becomes an empty DownLoadImageResult, so the success callback
            // never receives null.
            callback.onDownloadSuccess(rawRsp.body().data ?: DownLoadImageResult(null), tag)
        } else {
            callback.onDownloadFailed(ErrorResponse(MEDIA_FETCH_URL_ERROR,
                    activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), tag)
            StatusReporter.reportError(MEDIA_FETCH_URL_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
        }
    }

    override fun onFailure(call: Call<Response<DownLoadImageResult>>?, t: Throwable) {
        callback.onDownloadFailed(ErrorResponse(MEDIA_NETWORK_ERROR,
                activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), tag)
        StatusReporter.reportError(MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
    }
}
