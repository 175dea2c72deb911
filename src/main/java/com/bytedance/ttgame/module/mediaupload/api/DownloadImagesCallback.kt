/*
 * Reports a batch link lookup as a nullable map or an ErrorResponse.
 */
package com.bytedance.ttgame.module.mediaupload.api

/*
    批量获取图片的下载链接回调
*/
interface DownloadImagesCallback {

    fun onDownloadSuccess(data:Map<String, String>?, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)

}
