package com.bytedance.ttgame.module.mediaupload.api

/*
  获取图片成功回调
*/
data class AccessImageResult(val code: Int, val message: String?, val imagePath: String?,
                             val imageWidth: Int, val imageHeight: Int,
                             val mime: String?, val format: String?, val fileSize: Long)
