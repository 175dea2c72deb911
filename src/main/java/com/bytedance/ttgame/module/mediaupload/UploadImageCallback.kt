/*
 * Handles the review response for an uploaded image and reports it to UploadImgCallback, echoing
 * params["extra"] back to the caller. An HTTP-successful response with body code 0 returns the
 * review outcome and logs to MediaMonitor and the status log. Other responses report error 5 and
 * network failures error 1. Both are also sent to StatusReporter and logged as a failed security
 * check.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import app.main.RetrofitCallback
import app.main.RetrofitResponse
import app.optional.mediaupload.MediaMonitor
import app.optional.mediaupload.ReviewResult
import app.optional.mediaupload.StatusReporter
import app.optional.mediaupload.sendStatusLog
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_IMAGE_REQUEST_REVIEW_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_NETWORK_ERROR
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback

class UploadImageCallback(private val params: Map<String, String>,
                          private val callback: UploadImgCallback,
                          private val activity: Activity)
    : RetrofitCallback<Response<ReviewResult>> {
    override fun onFailure(call: Call<Response<ReviewResult>>?, t: Throwable) {
        callback.onUploadFailed(ErrorResponse(MEDIA_NETWORK_ERROR,
                activity.resources.getString(R.string.gsdk_mediaupload_review_error)), params["extra"])
        StatusReporter.reportError(MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_review_error))
        sendStatusLog("upload_pic_security_check", false, MEDIA_NETWORK_ERROR,
                activity.resources.getString(R.string.gsdk_mediaupload_review_error))
    }

    override fun onResponse(call: Call<Response<ReviewResult>>?, rawRsp: RetrofitResponse<Response<ReviewResult>>?) {
        if (rawRsp?.isSuccessful == true && rawRsp.body().code == MediaUploadService.SUCCESS) {
            val result = rawRsp.body().data?.reviewResult
            // Only a passed review (true) returns params["file_path"]; false or a missing result
            // returns an empty string, so a rejected or unknown review never exposes the path.
            val filePath = if (result == true) { params["file_path"] } else { "" }
            callback.onUploadSuccess(UploadImageResult(
                    rawRsp.body().code,
                    rawRsp.body().message,
                    rawRsp.body().data?.reviewResult,
                    filePath, "", ""
            ), params["extra"])
            // The overall status is reported as 0 even when the image was rejected; only the
            // status log tells the two apart through result == true.
            MediaMonitor.reportStatus("gsdk_mediaupload_status_all", MediaMonitor.STATUS_OK)
            sendStatusLog("upload_pic_security_check", result == true, rawRsp.body().code, rawRsp.body().message ?: "")
        } else {
            callback.onUploadFailed(ErrorResponse(MEDIA_IMAGE_REQUEST_REVIEW_ERROR,
                    activity.resources.getString(R.string.gsdk_mediaupload_review_error)), params["extra"])
            StatusReporter.reportError(MEDIA_IMAGE_REQUEST_REVIEW_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_review_error))
            // The detailed log prefers the server's own code and message when a body exists,
            // falling back to 5 and the review-error text.
            val errorCode: Int = rawRsp?.body()?.code ?: MEDIA_IMAGE_REQUEST_REVIEW_ERROR
            val errorMsg: String = rawRsp?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_review_error)
            sendStatusLog("upload_pic_security_check", false, errorCode, errorMsg)
        }
    }
}
