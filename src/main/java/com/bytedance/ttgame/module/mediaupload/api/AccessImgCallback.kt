/*
 * Reports the result of picking a local image, or an ErrorResponse.
 */
package com.bytedance.ttgame.module.mediaupload.api

/*
    获取图片回调
*/
interface AccessImgCallback {

    fun onAccessSuccess(data: AccessImageResult)

    fun onAccessFailed(error: ErrorResponse)
}
