/*
 * Forwards a multi-image download response, a map of strings, to DownloadImagesCallback together
 * with the caller's tag. Success needs an HTTP-successful response with body code 0, and the map
 * is then passed as is, which may be null. Non-zero codes or unsuccessful responses report error
 * 6, and network failures report error 1. Both are mirrored to StatusReporter with the localized
 * download-error text.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import app.main.RetrofitCallback
import app.main.RetrofitResponse
import app.optional.mediaupload.StatusReporter
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_FETCH_URL_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_NETWORK_ERROR
import com.bytedance.ttgame.module.mediaupload.api.Response

class DownloadImagesResultCallback(private val callback: DownloadImagesCallback,
                                   private val tag: String?,
                                   private val activity: Activity)
    : RetrofitCallback<Response<Map<String, String>>> {

    override fun onResponse(call: Call<Response<Map<String, String>>>?, rawRsp: RetrofitResponse<Response<Map<String, String>>>?) {
        if (rawRsp?.isSuccessful == true && rawRsp.body().code == MediaUploadService.SUCCESS) {
            callback.onDownloadSuccess(rawRsp.body().data, tag)
        } else {
            callback.onDownloadFailed(ErrorResponse(MEDIA_FETCH_URL_ERROR,
                    activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), tag)
            StatusReporter.reportError(MEDIA_FETCH_URL_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
        }
    }

    /**
     * Runs when no response arrived at all; the Throwable is neither forwarded nor logged.
     */
    override fun onFailure(call: Call<Response<Map<String, String>>>?, t: Throwable) {
        callback.onDownloadFailed(ErrorResponse(MEDIA_NETWORK_ERROR,
                activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), tag)
        StatusReporter.reportError(MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
    }
}
