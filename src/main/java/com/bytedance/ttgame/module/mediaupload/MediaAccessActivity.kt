/*
 * Runs as a short-lived screen that lets a caller pick an image from the gallery or take one with
 * the camera, optionally crop it, and receive the resulting file path through a ResultReceiver.
 * onCreate reads the options and launches the gallery (request 604) or the camera (603).
 * onActivityResult then either chains into startCrop (602) and returns early, or packs file_path
 * into a bundle and sends it. imageUri and filePath carry the chosen picture between these steps,
 * and createImageFile sets filePath as a side effect. The launched flows end by sending on
 * resultReceiver with the request code and then finishing.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ResultReceiver
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import app.optional.mediaupload.UriPathResolver
import app.optional.mediaupload.sendStatusLog
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.PHOTO_ALBUM
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_SELECT
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_ACCESS_CANCEL
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import java.io.File
import java.io.IOException
import kotlin.random.Random
import timber.log.Timber

class MediaAccessActivity : Activity() {

    /**
     * Caller's callback, saved in onSaveInstanceState so a recreated activity can still answer;
     * every result is sent through it with the request code as resultCode.
     */
    private var resultReceiver: ResultReceiver? = null
    /**
     * When true, results on API levels up to Q pass through the system crop step before being
     * returned.
     */
    private var needCrop = true
    /**
     * Uri of the picked or captured image; for the camera it is the output Uri set before launch
     * and read back once the shot returns.
     */
    private var imageUri: Uri? = null
    /**
     * Path last produced by createImageFile or resolved from the gallery Uri; camera and crop
     * results send this value as file_path.
     */
    private var filePath: String? = null

    /**
     * FileProvider authority built from the app package name, used to share the camera output file
     * from API 24 on; getUriForFile only accepts it if a provider with this authority is declared.
     */
    private val authority = "${SdkCoreData.getInstance().appContext.packageName}.fileprovider"

    /**
     * Crop aspect ratio from the intent, 1:1 when the extras are absent.
     */
    private var aspectX : Int? = null
    private var aspectY : Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh launch, so options are read and a picker is started; after
        // recreation the receiver, the options and the picked image are restored and nothing is
        // launched again.
        if (savedInstanceState == null) {
            // 第一次打开activity
            // 从intent中读参数
            resultReceiver = intent.getParcelableExtra("result_receiver")
            needCrop = intent.getBooleanExtra("need_crop", true)
            aspectX = intent.getIntExtra("aspect_x", 1)
            aspectY = intent.getIntExtra("aspect_y", 1)
            val sourceType = intent.getIntExtra("source_type", PHOTO_ALBUM)
            // Source type 1 opens the gallery and 2 the camera; any other value starts nothing.
            when (sourceType) {
                PHOTO_ALBUM -> openGallery()
                CAMERA -> startCamera()
            }
        } else {
            // activity被系统回收了之后重新创建activity
            resultReceiver = savedInstanceState.getParcelable("result_receiver")
            needCrop = savedInstanceState.getBoolean("need_crop", true)
            aspectX = savedInstanceState.getInt("aspect_x", 1)
            aspectY = savedInstanceState.getInt("aspect_y", 1)
            imageUri = savedInstanceState.getParcelable("image_uri")
            filePath = savedInstanceState.getString("file_path")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("result_receiver", resultReceiver)
        outState.putBoolean("need_crop", needCrop)
        outState.putInt("aspect_x", aspectX ?: 1)
        outState.putInt("aspect_y", aspectY ?: 1)
        outState.putParcelable("image_uri", imageUri)
        outState.putString("file_path", filePath)
    }

    /**
     * Maps each sub-activity result to a bundle: 604 gallery, 603 camera, 602 crop. A successful
     * pick or shot may start a crop and return early, and the send then happens when the 602
     * result arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bundle = Bundle()
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_SELECT -> {
                        sendStatusLog("upload_pic_click_phone_photo_lib", true, 0, "")
                        // 从相册选择的图片
                        if (data != null && data.data != null) {
                            imageUri = data.data
                            // Cropping is only tried up to Android Q; newer versions resolve and
                            // return the gallery path directly.
                            if (needCrop && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                startCrop(imageUri!!)
                                return
                            } else {
                                filePath = UriPathResolver.resolvePath(this, imageUri!!)
                                // An unresolvable Uri still reaches the receiver, just without
                                // file_path.
                                if (filePath != null) {
                                    bundle.putString("file_path", filePath)
                                }
                            }
                        }
                    }
                    REQUEST_CODE_CAMERA -> {
                        sendStatusLog("upload_pic_click_phone_shoot", true, 0, "")
                        // 拍摄的照片
                        if (needCrop && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            startCrop(imageUri!!)
                            return
                        } else {
                            bundle.putString("file_path", filePath)

                        }
                    }
                    // startCrop made a new output file, which replaced filePath, so this is the
                    // cropped image's path.
                    REQUEST_CODE_CROP -> {
                        bundle.putString("file_path", filePath)
                    }
                }
            }
            // Cancellations are logged for camera and gallery, then still reach the receiver with
            // an empty bundle.
            Activity.RESULT_CANCELED -> {
                // 取消操作
                when (requestCode) {
                    REQUEST_CODE_CAMERA -> {
                        sendStatusLog("upload_pic_click_phone_shoot", false, MEDIA_ACCESS_CANCEL,
                                resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                        )
                    }
                    REQUEST_CODE_SELECT -> {
                        sendStatusLog("upload_pic_click_phone_photo_lib", false, MEDIA_ACCESS_CANCEL,
                                resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                    }
                }
            }
        }
        // Other result codes fall through here too, sending whatever bundle was built, possibly
        // empty.
        resultReceiver!!.send(requestCode, bundle)
        finish()
    }

    /**
     * ACTION_OPEN_DOCUMENT from KitKat on, ACTION_GET_CONTENT before; both limited to image MIME
     * types.
     */
    private fun openGallery() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else {
            Intent(Intent.ACTION_GET_CONTENT)
        }
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_SELECT)
    }

    /**
     * Prefers a system camera: the first matching activity whose application has FLAG_SYSTEM
     * becomes the explicit component; with none, the implicit intent is used.
     */
    private fun startCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val resInfoList = packageManager.queryIntentActivities(intent, 0)
        var targetResInfo: ResolveInfo? = null
        for (resInfo in resInfoList) {
            if ((resInfo.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                targetResInfo = resInfo
                break
            }
        }
        targetResInfo?.let {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            intent.component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
        }

        // If the output file can't be created the receiver gets an empty 603 bundle and the camera
        // is never launched.
        val file: File? = try {
            createImageFile()
        } catch (e: IOException) {
            Timber.tag("{gsdk_mediaupload}").w(e.localizedMessage)
            resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
            finish()
            return
        }
        file?.also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android N开始构建于APP内部的file已经不能再使用file:/// Uri了
                imageUri = FileProvider.getUriForFile(this, authority, it)
                // The camera app needs these grants to write through the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } else {
                imageUri = Uri.fromFile(it)
            }
            // EXTRA_OUTPUT makes the camera save the full image to this file instead of returning
            // a thumbnail, which is why the 603 result reads filePath rather than data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // Without a camera handler the receiver gets an empty 603 bundle.
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            } else {
                Timber.tag("{gsdk_mediaupload}").w("no activity found for camera")
                resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
                finish()
            }
        } ?: run {
            Timber.tag("{gsdk_mediaupload}").w("file create fail")
            resultReceiver!!.send(REQUEST_CODE_CAMERA, Bundle())
            finish()
        }
    }

    /**
     * Starts the system crop intent on the original Uri with output to a new temporary file. Every
     * failure falls back to sendFileResult with the uncropped image under 602, so the caller still
     * gets its path when it resolves.
     */
    private fun startCrop(oriPhotoUri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        val file: File? = try {
            createImageFile()
        } catch (e: IOException) {
            Timber.tag("{gsdk_mediaupload}").w(e.localizedMessage)
            sendFileResult(REQUEST_CODE_CROP, oriPhotoUri)
            finish()
            return
        }

        file?.let {
            val uri = Uri.fromFile(it)

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.putExtra("crop", true)
            intent.putExtra("noFaceDetection", true)   //就是这句，系统裁剪终于不会圈出人脸了
            intent.putExtra("return-data", false)  //若为false则表示不返回数据
            // The MIME type comes from the content resolver so the crop app can open the source
            // Uri.
            intent.setDataAndType(oriPhotoUri, contentResolver.getType(oriPhotoUri))

            //设置框框的宽高比
            var aspectX = aspectX
            var aspectY = aspectY
            // Aspect extras are set only when aspectY is non-zero; for example 16:9 passes through
            // unchanged, while an equal pair on the matched manufacturer is replaced.
            if (aspectY != 0) {
                if (aspectX == aspectY && Build.MANUFACTURER == "HUAWEI") { // 华为手机在比例相同时改用 9998:9999
                    aspectX = 9998
                    aspectY = 9999
                }
                intent.putExtra("aspectX", aspectX)
                intent.putExtra("aspectY", aspectY)
            }

            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, REQUEST_CODE_CROP)
            } else {
                Timber.tag("{gsdk_mediaupload}").w("no activity found for crop")
                sendFileResult(REQUEST_CODE_CROP, oriPhotoUri)
                finish()
            }
        } ?: run {
            Timber.tag("{gsdk_mediaupload}").w("file create fail")
            sendFileResult(REQUEST_CODE_CROP, oriPhotoUri)
            finish()
        }

    }

    private fun createImageFile(): File {
        // The prefix is the current millis followed by a random number below 9999, e.g. millis
        // 1234 and 56 give "123456"; createTempFile then appends its own unique part and .jpg.
        val fileName = System.currentTimeMillis().toString() + Random.Default.nextInt(9999) // 文件名
        // Throws IOException when the file can't be created, which both callers turn into a
        // failure result.
        val image = File.createTempFile( // 创建临时文件
            fileName, /* prefix */
            ".jpg", /* suffix */
            getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        )
        // Each call replaces filePath; the crop step relies on this to report the cropped file
        // instead of the source.
        filePath = image.absolutePath
        return image
    }

    /**
     * Resolves fileUri to a path and sends it under reqCode, leaving out file_path when resolution
     * fails; it doesn't finish the activity, so callers do.
     */
    private fun sendFileResult(reqCode: Int, fileUri: Uri) {
        val bundle = Bundle()
        val path = UriPathResolver.resolvePath(this, fileUri)
        if (path != null) {
            bundle.putString("file_path", path)
        }
        resultReceiver!!.send(reqCode, bundle)
    }

}
