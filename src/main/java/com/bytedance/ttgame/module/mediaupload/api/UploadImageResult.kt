package com.bytedance.ttgame.module.mediaupload.api

/*
  上传图片成功回调
*/
data class UploadImageResult(val code: Int, val message: String?, val reviewResult: Boolean?,
                          val imagePath: String?, val imageUrl: String?, val storeUri: String?)
