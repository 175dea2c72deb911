/*
 * Declares the media upload service, obtained as an IService. It covers picking a local image,
 * uploading one, picking and uploading in one call, and resolving server UUIDs to download links.
 * Every method takes an Activity and reports its outcome through a callback instead of a return
 * value.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity
import com.bytedance.ttgame.framework.module.spi.IService

interface IMediaUploadService : IService {

    // 获取本地图片
    fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean,
                         params: Map<String, String>, callback: AccessImgCallback)

    // 上传本地图片
    fun uploadGameImage(context: Activity, params: MutableMap<String, String>, callback: UploadImgCallback)

    fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean,
                              params: MutableMap<String, String>, callback: UploadImgCallback)

    // 根据serverUUID获取下载url
    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback)

    // 根据serverUUID批量获取下载url
    fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback)
}
