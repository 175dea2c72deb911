package com.bytedance.ttgame.module.mediaupload.api

/*
    上传图片回调
*/
interface UploadImgCallback {
    // 上传成功
    fun onUploadSuccess(data: UploadImageResult, extra: String?)

    // 上传进度
    fun onUploading(progress: Long, extra: String?)

    // 上传失败
    fun onUploadFailed(error: ErrorResponse, extra: String?)
}
