package com.bytedance.ttgame.module.mediaupload.api

/*
  上传或获取图片失败回调
*/
data class ErrorResponse(val code: Int, val message: String?)
