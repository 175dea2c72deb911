/*
 * Reports a single link lookup as a DownLoadImageResult or an ErrorResponse.
 */
package com.bytedance.ttgame.module.mediaupload.api

/*
    获取图片下载链接回调
*/
interface DownloadImgCallback {
    fun onDownloadSuccess(data: DownLoadImageResult, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}
