/*
 * Checks the game's parameters, login and runtime permissions, optionally lets the user pick or
 * shoot a picture, fetches upload parameters from the server, checks the local image against them,
 * uploads it through startUpload and, when review is on, sends the stored image for review.
 * Permission prompts and picker screens are separate activities. They report back through the two
 * ResultReceiver subclasses, which re-enter the public methods through the service registered in
 * ModuleManager, so one request can pass through several calls. The caller's map is the state
 * carried across those hops: it holds the file path, token, extra and the internal-call flag set
 * after the first parameter check. Results reach the game through its callback, and most failures
 * also go to StatusReporter and sendStatusLog.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.TextUtils
import android.webkit.MimeTypeMap

import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_ACCESS_CANCEL
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_EMULATOR_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_IMAGE_PARAMS_FETCH_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_IMAGE_UPLOAD_CLOUD_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_NETWORK_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_NOT_LOGIN_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_PARAMS_INVALID_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_PERMISSION_DENY_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_REQUEST_UPLOAD_FAIL
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_SOURCE_IMAGE_FORMAT_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_SOURCE_IMAGE_NOT_EXIST_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_SOURCE_IMAGE_RATIO_ERROR
import com.bytedance.ttgame.module.mediaupload.api.MEDIA_SOURCE_IMAGE_SIZE_ERROR
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

import app.main.RetrofitCallback
import app.main.RetrofitResponse
import app.main.ModuleInitializer
import app.main.CallbackRegistry
import app.optional.mediaupload.FetchUploadParamResult
import app.optional.mediaupload.ImageInfoData
import app.optional.mediaupload.ImageInfoReq
import app.optional.mediaupload.sendEventLog
import app.optional.mediaupload.sendStatusLog
import app.optional.mediaupload.startUpload
import app.optional.mediaupload.QueryUrlReq
import app.optional.mediaupload.UploadListener
import app.optional.mediaupload.ImageInfo
import app.optional.mediaupload.UploadImageModule
import app.optional.mediaupload.ImageUtils
import app.optional.mediaupload.MediaMonitor
import app.optional.mediaupload.StatusReporter

import java.io.File

import org.json.JSONObject

import timber.log.Timber

/**
 * 文件上传模块，对外提供 [IMediaUploadService]
 */
class MediaUploadService : IMediaUploadService {

    /**
     * Constants shared with the permission and picker activities: the request codes double as the
     * result codes the receivers switch on, and the KEY_ strings name both map entries from the
     * game and Intent or Bundle extras.
     */
    companion object {
        /**
         * Log tag used with Timber when the cloud upload fails.
         */
        const val TAG = "{gsdk_mediaupload}"

        /**
         * 是否boe环境
         */
        private var BOE = SdkCoreData.getInstance().config.mIsBoe

        /**
         * 是否模拟器
         */
        internal var isEmulator: Boolean = false

        /**
         * Compared against the code field of server responses, and also used as the result code in
         * success results sent to the game.
         */
        const val SUCCESS = 0

        /**
         * 图片上传最大大小
         */
        private const val IMAGE_MAX_SIZE_UPLOAD = 100 * 1024

        /**
         * 图片上传最大宽高比, 需要审核
         */
        private const val IMAGE_MAX_RATIO_UPLOAD = 1.8

        /**
         * 图片上传最大宽高比, 不需要审核
         */
        private const val IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW = 2.8

        // request code
        const val REQUEST_CODE_PERMISSION = 600
        /**
         * Used for the permission prompt raised by oneKeyUploadGameImage, so that
         * MediaUploadReceiver resumes that method with its saved source type and crop flag instead
         * of calling uploadGameImage.
         */
        const val REQUEST_CODE_PERMISSION_ONE_KEY = 601
        /**
         * Both receivers handle these three picker outcomes alike, reading the chosen file path
         * from KEY_FILE_PATH.
         */
        const val REQUEST_CODE_CROP = 602
        const val REQUEST_CODE_CAMERA = 603
        const val REQUEST_CODE_SELECT = 604

        // key
        // result receiver
        const val KEY_REQUEST_CODE = "request_code"
        /**
         * Extra under which each launched activity gets the receiver that must be told the
         * outcome.
         */
        const val KEY_RESULT_RECEIVER = "result_receiver"

        const val KEY_PERMISSIONS = "permissions"
        const val KEY_SOURCE_TYPE = "source_type"
        const val KEY_NEED_CROP = "need_crop"
        const val KEY_ASPECT_X = "aspect_x"
        const val KEY_ASPECT_Y = "aspect_y"
        /**
         * Token passed in by the game; the upload methods require it whenever review is on, and it
         * is sent with the review request.
         */
        const val KEY_IMAGE_TOKEN = "image_token"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_EXTRA = "extra"
        /**
         * Read by isNeedReview: only a case-insensitive "false" turns review off.
         */
        const val KEY_NEED_REVIEW = "need_review"
        /**
         * Set to "true" in the caller's map once the parameters first pass, so that when a
         * receiver re-enters an upload method, the start event and the successful check log are
         * not sent a second time.
         */
        const val KEY_INTERNAL_CALL = "internal_call"
        const val KEY_STATUS = "status"

        const val KEY_ERROR_CODE = "error_code"
        const val KEY_ERROR_MSG = "error_msg"

        private const val BOE_CN_URL = "https://gimage.boe.example/"
        private const val BOE_OVERSEA_URL = "https://gimage-sg.boe.example/"

        /**
         * oneKeyUploadGameImage and accessLocalImage accept only these two source types; CAMERA
         * also adds the camera permission to the request.
         */
        const val PHOTO_ALBUM = 1  // 从相册选择
        const val CAMERA = 2  // 拍照

        // 大盘打点
        // 开始上传信号
        const val UPLOAD_PIC_START = "upload_pic_start"

        // 检查参数
        const val UPLOAD_PIC_PARAMS_CHECK = "upload_pic_params_check"

        // 获取权限
        const val UPLOAD_PIC_AUTHORIZE = "upload_pic_authorize"

        // 拍照
        const val UPLOAD_PIC_CLICK_PHONE_SHOOT = "upload_pic_click_phone_shoot"

        // 选择相册
        const val UPLOAD_PIC_CLICK_PHONE_PHOTO_LIB = "upload_pic_click_phone_photo_lib"

        // sdk 获取上传参数
        const val UPLOAD_PIC_GET_UPLOAD_PARAMS = "upload_pic_get_upload_params"

        // 检查图片
        const val UPLOAD_PIC_CHECK_PIC = "upload_pic_check_pic"

        // 上传到vcloud
        const val UPLOAD_PIC_UPLOAD_VIDEO_CLOUD = "upload_pic_upload_video_cloud"

        // 安全审核
        const val UPLOAD_PIC_SECURITY_CHECK = "upload_pic_security_check"
    }

    /**
     * Built in the init block from url; every request interface in this class is created from it.
     */
    private var retrofit: IRetrofit

    /**
     * 请求 url
     */
    private var url: String = if (BOE) {
        // Chosen once per instance. With the BOE flag set, the flavour check picks between the two
        // fixed hosts; otherwise the channel server URL is used.
        if (isI18nFlavor()) {
            BOE_OVERSEA_URL
        } else {
            BOE_CN_URL
        }
    } else {
        ChannelConstants.GSDK_SERVER_URL
    }

    /**
     * Runs after the url initializer because Kotlin initializes members in declaration order;
     * moving this block above url would read url before it is set.
     */
    init {
        retrofit = ModuleManager.getService(IRetrofitService::class.java)!!.createNewRetrofit(url)
    }

    /**
     * 图片选择结果接收者
     */
    internal class MediaUploadReceiver(
            private val context: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: MutableMap<String, String>,
            private val mCallback: UploadImgCallback
    ) :
            ResultReceiver(Handler(Looper.getMainLooper())) {
        /**
         * Runs on the main thread, because the base ResultReceiver is given a main-looper Handler.
         * The permission branches read grant states from resultData, keyed by permission name.
         * After a grant, they re-enter the service through ModuleManager with the same map and
         * callback, so the parameter checks run again; with the internal-call flag already set,
         * the start event is not logged twice. Result codes not listed here are ignored and leave
         * the callback uncalled.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            when (resultCode) {
                REQUEST_CODE_PERMISSION -> {
                    // Storage access is judged by the read grant alone.
                    val hasPermission = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED
                    if (!hasPermission) {
                        mCallback.onUploadFailed(ErrorResponse(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)), map.get(KEY_EXTRA))
                        StatusReporter.reportError(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        sendStatusLog(UPLOAD_PIC_AUTHORIZE, false, MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        return
                    } else {
                        sendStatusLog(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                    }

                    ModuleManager.getService(IMediaUploadService::class.java)!!.uploadGameImage(context, map, mCallback)
                }
                REQUEST_CODE_PERMISSION_ONE_KEY -> {
                    // 读写权限
                    var hasPermission = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED
                    if (!hasPermission) {
                        mCallback.onUploadFailed(ErrorResponse(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)), map.get(KEY_EXTRA))
                        StatusReporter.reportError(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        sendStatusLog(UPLOAD_PIC_AUTHORIZE, false, MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        return
                    }

                    // The camera grant is checked only after read access passes, so a user who
                    // denied both gets the storage message, not the camera one.
                    if (sourceType == CAMERA) {
                        // 拍照权限
                        hasPermission = resultData.getInt(Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                        if (!hasPermission) {
                            mCallback.onUploadFailed(ErrorResponse(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)), map.get(KEY_EXTRA))
                            StatusReporter.reportError(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                            sendStatusLog(UPLOAD_PIC_AUTHORIZE, false, MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                            return
                        }
                    }
                    sendStatusLog(UPLOAD_PIC_AUTHORIZE, true, 0, "")

                    // Resumes the one-key flow with the source type and crop flag this receiver
                    // was built with; that method re-checks permissions and then opens the picker.
                    ModuleManager.getService(IMediaUploadService::class.java)!!.oneKeyUploadGameImage(context, sourceType, needCrop, map, mCallback)
                }
                REQUEST_CODE_CROP, REQUEST_CODE_CAMERA, REQUEST_CODE_SELECT -> {
                    // A missing path is treated as the user backing out of the picker; unlike a
                    // denied permission, it writes no sendStatusLog entry.
                    val imgPath = resultData.getString(KEY_FILE_PATH)
                    if (null == imgPath) {
                        mCallback.onUploadFailed(ErrorResponse(MEDIA_ACCESS_CANCEL, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)), map.get(KEY_EXTRA))
                        StatusReporter.reportError(MEDIA_ACCESS_CANCEL, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                        return
                    }

                    // Writes the picked path into the map this receiver holds, so that the
                    // following uploadGameImage call passes its path check.
                    map.set(KEY_FILE_PATH, imgPath)
                    ModuleManager.getService(IMediaUploadService::class.java)!!.uploadGameImage(context, map, mCallback)
                }
                else -> {

                }
            }
        }
    }

    /**
     * 媒体选择结果接收者，
     */
    internal class MediaAccessReceiver(
            private val context: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: Map<String, String>,
            private val mCallback: AccessImgCallback
    ) :
            ResultReceiver(Handler(Looper.getMainLooper())) {
        /**
         * Handles permissions the same way as MediaUploadReceiver, but reports to an
         * AccessImgCallback and uploads nothing. After a grant it calls accessLocalImage again;
         * after a pick it only reports the file's details. The service lookup uses a safe call, so
         * with no registered service the flow ends without any callback.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            when (resultCode) {
                REQUEST_CODE_PERMISSION -> {
                    var hasPermission = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED
                    if (!hasPermission) {
                        mCallback.onAccessFailed(ErrorResponse(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)))
                        StatusReporter.reportError(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        sendStatusLog(UPLOAD_PIC_AUTHORIZE, false, MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                        return
                    }

                    // 拍照权限，当且仅当sourceType=2 时需要传递，此时上面的相册读取权限也要调用
                    if (sourceType == CAMERA) {
                        hasPermission = resultData.getInt(Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED
                        if (!hasPermission) {
                            mCallback.onAccessFailed(ErrorResponse(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)))
                            StatusReporter.reportError(MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                            sendStatusLog(UPLOAD_PIC_AUTHORIZE, false, MEDIA_PERMISSION_DENY_ERROR, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                            return
                        }
                    }
                    sendStatusLog(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                    ModuleManager.getService(IMediaUploadService::class.java)?.accessLocalImage(context, sourceType, needCrop, map, mCallback)
                }
                REQUEST_CODE_CROP, REQUEST_CODE_CAMERA, REQUEST_CODE_SELECT -> {
                    // Unlike MediaUploadReceiver, a cancel here is reported to the callback only,
                    // not to StatusReporter.
                    val imgPath = resultData.getString(KEY_FILE_PATH)
                    if (null == imgPath) {
                        mCallback.onAccessFailed(ErrorResponse(MEDIA_ACCESS_CANCEL, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)))
                        return
                    }

                    val imageFile = File(imgPath)

                    val photoOption = BitmapFactory.Options()
                    // Decodes only the header, so outWidth and outHeight are filled without
                    // loading pixels; the null bitmap returned is ignored. If decoding fails,
                    // BitmapFactory sets the sizes to -1.
                    photoOption.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imgPath, photoOption)

                    val imgUri = Uri.fromFile(imageFile)
                    mCallback.onAccessSuccess(AccessImageResult(
                            SUCCESS,
                            "",
                            imgPath,
                            photoOption.outWidth,
                            photoOption.outHeight,
                            ImageUtils.getMimeType(context, imgUri),
                            MimeTypeMap.getFileExtensionFromUrl(imgUri.toString()),
                            imageFile.length()
                    ))
                }
                else -> {
                }
            }
        }
    }

    /**
     * 游戏自行提供相册控件、或者拍照控件，并处理裁剪、预览等操作，SDK 根据文件路径上传图片
     */
    override fun uploadGameImage(
            context: Activity,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        // The flag is absent on the game's own call and "true" on re-entry from
        // MediaUploadReceiver, so the start event is sent once per upload.
        if (map.get(KEY_INTERNAL_CALL) != "true") {
            // 埋点：开始上传
            sendEventLog(UPLOAD_PIC_START, JSONObject())
        }

        // 是否需要审核
        val needReview = isNeedReview(map)
        // 判断参数合法性
        if (map.get(KEY_FILE_PATH).isNullOrEmpty() || (needReview && map.get(KEY_IMAGE_TOKEN).isNullOrEmpty())) {
            // Reached when the path is missing or empty, or when review is on and the token is
            // missing or empty; with need_review set to "false", no token is needed.
            callback.onUploadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            return
        }

        // Login is judged only by whether GameSdkConfig has a non-empty unique id.
        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(ErrorResponse(MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        // The flag is set only after both checks pass, so a rejected first attempt leaves the map
        // unchanged.
        if (map.get(KEY_INTERNAL_CALL) != "true") {
            map.set(KEY_INTERNAL_CALL, "true")
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        // 权限
        val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Without read permission the flow is handed to ProxyPermissionActivity, and this
        // method returns without calling the callback. The result comes back through
        // MediaUploadReceiver as REQUEST_CODE_PERMISSION, which calls uploadGameImage again with
        // the same map.
        if (!hasRequiredPermissions(context, permissions)) {
            // The receiver built here carries source type 0 and no crop; its
            // REQUEST_CODE_PERMISSION branch ignores both and calls uploadGameImage.
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, 0, false, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
            return
        }

        // Both branches end in checkThenUploadVCloud. They differ in the request used to get
        // upload parameters and in whether a review request follows the upload.
        if (needReview) {
            // 需要审核， 获取上传参数
            acquireUploadParams(context, map, callback)
        } else {
            // 不需要审核，直接上传
            requestUploadImage(context, map, callback)
        }
    }

    /**
     * 自带相册、拍照功能，并处理后续的裁剪、预览等操作
     */
    override fun oneKeyUploadGameImage(
            context: Activity,
            sourceType: Int,
            needCrop: Boolean,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        // Checked before anything else, so on an emulator only the callback is told; no start
        // event or status log is sent.
        if (isEmulator) {
            callback.onUploadFailed(ErrorResponse(MEDIA_EMULATOR_ERROR, context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)), map.get(KEY_EXTRA))
            return
        }

        if (map.get(KEY_INTERNAL_CALL) != "true") {
            // 埋点：开始上传
            sendEventLog(UPLOAD_PIC_START, JSONObject())
        }

        // 参数合法判断
        if (isNeedReview(map) && map.get(KEY_IMAGE_TOKEN).isNullOrEmpty()) {
            // Unlike uploadGameImage, this method does not check a file path, because the picker
            // supplies it later.
            callback.onUploadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            return
        }

        // Any value other than PHOTO_ALBUM (1) or CAMERA (2), such as 0 or 3, fails here.
        if (sourceType != PHOTO_ALBUM && sourceType != CAMERA) {
            callback.onUploadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            return
        }

        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(ErrorResponse(MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_NOT_LOGIN_ERROR, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        if (map.get(KEY_INTERNAL_CALL) != "true") {
            map.set(KEY_INTERNAL_CALL, "true")
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        val permissions: Array<String>
        // Camera shots add the camera permission to the request.
        if (sourceType == CAMERA) {
            permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        } else {
            permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
        if (!hasRequiredPermissions(context, permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            // Carries REQUEST_CODE_PERMISSION_ONE_KEY, so the grant resumes this method rather
            // than uploadGameImage.
            intent.putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION_ONE_KEY)
            context.startActivity(intent)
            return
        }

        // 启动媒体选择器
        val intent = Intent(context, MediaAccessActivity::class.java)
        try {
            // 允许游戏动态传入图片宽高比
            val aspectX = map.get(KEY_ASPECT_X)?.toInt() ?: 1
            val aspectY = map.get(KEY_ASPECT_Y)?.toInt() ?: 1
            intent.putExtra(KEY_ASPECT_X, aspectX)
            intent.putExtra(KEY_ASPECT_Y, aspectY)
        } catch (e: NumberFormatException) {
            callback.onUploadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            sendStatusLog(UPLOAD_PIC_PARAMS_CHECK, false, MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            return
        }
        // The receiver handles the picker's result codes REQUEST_CODE_CROP, REQUEST_CODE_CAMERA
        // and REQUEST_CODE_SELECT by storing the returned path and calling uploadGameImage.
        intent.putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, sourceType, needCrop, map, callback))
        intent.putExtra(KEY_SOURCE_TYPE, sourceType)
        intent.putExtra(KEY_NEED_CROP, needCrop)
        context.startActivity(intent)
    }

    /**
     * 从相册选择或拍照获取本地图片信息，可选裁剪
     */
    override fun accessLocalImage(
            context: Activity,
            sourceType: Int,
            needCrop: Boolean,
            map: Map<String, String>,
            callback: AccessImgCallback

    ) {
        // Follows the one-key flow but without login, token or event checks, and reports failures
        // only through the callback.
        if (isEmulator) {
            callback.onAccessFailed(ErrorResponse(MEDIA_EMULATOR_ERROR, context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)))
            return
        }

        if (sourceType != PHOTO_ALBUM && sourceType != CAMERA) {
            callback.onAccessFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
            return
        }

        // 分配权限
        val permissions: Array<String>
        // Album picks request only read access, and camera shots add the camera permission. Write
        // access is never requested here, so the plain PermissionUtil check is used.
        if (sourceType == CAMERA) {
            permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        } else {
            permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            // The receiver's REQUEST_CODE_PERMISSION branch calls accessLocalImage again after the
            // grant.
            intent.putExtra(KEY_RESULT_RECEIVER, MediaAccessReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
            return
        }

        // 启动媒体选择器
        val intent = Intent(context, MediaAccessActivity::class.java)
        try {
            // 允许游戏动态传入图片宽高比
            val aspectX = (map.get(KEY_ASPECT_X)?.toInt() ?: 1)
            val aspectY = (map.get(KEY_ASPECT_Y)?.toInt() ?: 1)
            intent.putExtra(KEY_ASPECT_X, aspectX)
            intent.putExtra(KEY_ASPECT_Y, aspectY)
        } catch (e: NumberFormatException) {
            callback.onAccessFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
            return
        }
        intent.putExtra(KEY_RESULT_RECEIVER, MediaAccessReceiver(context, sourceType, needCrop, map, callback))
        intent.putExtra(KEY_SOURCE_TYPE, sourceType)
        intent.putExtra(KEY_NEED_CROP, needCrop)
        context.startActivity(intent)
    }

    /**
     * 游戏传入 uuid ，获取图片地址
     */
    override fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback) {
        // isBlank rejects empty and whitespace-only ids, such as "   ", before any request is
        // made.
        if (uuid.isBlank()) {
            callback.onDownloadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
            return
        }

        // The request runs asynchronously, and DownloadImageCallback answers the game, with the
        // extra and activity handed to it.
        retrofit.create(Request::class.java).queryImageUrl(uuid).enqueue(DownloadImageCallback(callback, extra, context))
    }

    /**
     * 游戏传入 uuid 列表，获取图片地址
     */
    override fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback) {
        // 空 uuids 判断
        if (uuids == null || uuids.isEmpty()) {
            // Reached for a null array or an empty one; a non-empty array is sent as is, without
            // checking each id.
            callback.onDownloadFailed(ErrorResponse(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            StatusReporter.reportError(MEDIA_PARAMS_INVALID_ERROR, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
            return
        }

        // All ids go in one QueryUrlReq, with true as the second argument.
        retrofit.create(Request::class.java).queryImageUrls(QueryUrlReq(uuids), true).enqueue(
                DownloadImagesResultCallback(callback, extra, context)
        )
    }

    /**
     * 获取上传参数的网络回调
     */
    private fun acquireUploadParams(
            activity: Activity,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        // The empty-string fallback is not reached in practice: this method runs only with review
        // on, where uploadGameImage has already rejected an empty token.
        val request: Request = retrofit.create(Request::class.java)
        request.acquireUploadParams(map.get(KEY_IMAGE_TOKEN) ?: "").enqueue(
                object : RetrofitCallback<Response<FetchUploadParamResult>> {
                    override fun onResponse(
                            call: Call<Response<FetchUploadParamResult>>?,
                            response: RetrofitResponse<Response<FetchUploadParamResult>>?
                    ) {
                        val treatedResult = response?.body()
                        // Four cases share one error: HTTP failure, no body, a body code other
                        // than SUCCESS, or no data. The status log prefers the HTTP code and the
                        // body message; for example, an HTTP 200 reply with body code 1 logs 200
                        // with the server's message.
                        if (response?.isSuccessful != true || treatedResult == null || treatedResult.code != SUCCESS || treatedResult.data == null) {
                            callback.onUploadFailed(ErrorResponse(MEDIA_IMAGE_PARAMS_FETCH_ERROR,
                                    activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)),
                                    map.get(KEY_EXTRA))
                            StatusReporter.reportError(MEDIA_IMAGE_PARAMS_FETCH_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                            sendStatusLog(UPLOAD_PIC_GET_UPLOAD_PARAMS, false,
                                    response?.code() ?: MEDIA_IMAGE_PARAMS_FETCH_ERROR,
                                    treatedResult?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                            )
                            return
                        }
                        sendStatusLog(UPLOAD_PIC_GET_UPLOAD_PARAMS, true, 0, "")

                        // 下发上传参数成功，等待上传
                        checkThenUploadVCloud(treatedResult.data!!, map.get(KEY_FILE_PATH) ?: "", callback, map, activity)
                    }

                    // Transport failures are reported as MEDIA_NETWORK_ERROR rather than the
                    // parameter-fetch error, though the message text is the same.
                    override fun onFailure(call: Call<Response<FetchUploadParamResult>>?, t: Throwable) {
                        callback.onUploadFailed(ErrorResponse(MEDIA_NETWORK_ERROR,
                                activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)),
                                map.get(KEY_EXTRA))
                        StatusReporter.reportError(MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                        sendStatusLog(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                    }
                }
        )
    }

    /**
     * 不需要审核，直接请求上传参数后上传
     */
    private fun requestUploadImage(activity: Activity,
                                   map: MutableMap<String, String>,
                                   callback: UploadImgCallback) {
        // Asks for upload parameters without an image token, since no review follows on this path.
        val request: Request = retrofit.create(Request::class.java)
        request.requestUploadImage(true).enqueue(object : RetrofitCallback<Response<FetchUploadParamResult>> {
            override fun onResponse(call: Call<Response<FetchUploadParamResult>>?, response: RetrofitResponse<Response<FetchUploadParamResult>>?) {
                val treatedResult = response?.body()
                // Covers the same four failure cases as acquireUploadParams, but only the callback
                // and StatusReporter are told; this path writes no sendStatusLog entry.
                if (response?.isSuccessful != true || treatedResult == null || treatedResult.code != SUCCESS || treatedResult.data == null) {
                    callback.onUploadFailed(ErrorResponse(MEDIA_REQUEST_UPLOAD_FAIL,
                            activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map.get(KEY_EXTRA))
                    StatusReporter.reportError(MEDIA_REQUEST_UPLOAD_FAIL, activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
                    return
                }

                // 下发上传参数成功，等待上传
                checkThenUploadVCloud(treatedResult.data!!, map.get(KEY_FILE_PATH) ?: "", callback, map, activity)
            }

            override fun onFailure(call: Call<Response<FetchUploadParamResult>>?, t: Throwable) {
                callback.onUploadFailed(ErrorResponse(MEDIA_NETWORK_ERROR,
                        activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map.get(KEY_EXTRA))
                StatusReporter.reportError(MEDIA_NETWORK_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
            }

        })
    }

    /**
     * 检查图片是否存在、格式、宽高比和大小，通过后上传到 vcloud
     */
    private fun checkThenUploadVCloud(
            fetchUploadParamResult: FetchUploadParamResult,
            path: String,
            callback: UploadImgCallback,
            map: MutableMap<String, String>,
            activity: Activity
    ) {
        // The checks run in a fixed order: existence, extension, aspect ratio, then size. The
        // first failure ends the upload with its own error code.
        if (!ImageUtils.fileExists(path)) {
            callback.onUploadFailed(ErrorResponse(MEDIA_SOURCE_IMAGE_NOT_EXIST_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_SOURCE_IMAGE_NOT_EXIST_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist))
            sendStatusLog(UPLOAD_PIC_CHECK_PIC, false, MEDIA_SOURCE_IMAGE_NOT_EXIST_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist))
            return
        }

        // An empty extension from ImageUtils is treated as an unsupported format.
        val imgFileType: String = ImageUtils.getImageExtension(path)
        if (imgFileType.isEmpty()) {
            callback.onUploadFailed(ErrorResponse(MEDIA_SOURCE_IMAGE_FORMAT_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_format_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_SOURCE_IMAGE_FORMAT_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_format_error))
            sendStatusLog(UPLOAD_PIC_CHECK_PIC, false, MEDIA_SOURCE_IMAGE_FORMAT_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_format_error))
            return
        }

        // The server may send a limit as "w:h"; for example, "16:9" gives 16/9 ≈ 1.78. A null
        // value, or a split that is not exactly two parts such as "3:4:5", falls back to 1.8 with
        // review or 2.8 without.
        val imgRatioSplit = fetchUploadParamResult.imageRatio?.split(":")?.map {
            it.toDouble()
        }

        // 宽高比
        val imgRatio: Double
        if (imgRatioSplit != null && imgRatioSplit.size == 2) {
            imgRatio = imgRatioSplit[0] / imgRatioSplit[1]
        } else {
            imgRatio = if (isNeedReview(map)) {
                IMAGE_MAX_RATIO_UPLOAD
            } else {
                IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW
            }
        }

        // Fails only when ImageUtils.getImageAspectRatio returns more than the limit; a value
        // equal to the limit passes.
        if (ImageUtils.getImageAspectRatio(path) > imgRatio) {
            callback.onUploadFailed(ErrorResponse(MEDIA_SOURCE_IMAGE_RATIO_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_SOURCE_IMAGE_RATIO_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error))
            sendStatusLog(UPLOAD_PIC_CHECK_PIC, false, MEDIA_SOURCE_IMAGE_RATIO_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error))
            return
        }

        // maxImageVolumn comes from the server and is compared with ImageUtils.getFileSizeKb; as
        // with the ratio, an equal value passes.
        if (ImageUtils.getFileSizeKb(File(path)) > fetchUploadParamResult.maxImageVolumn) {
            callback.onUploadFailed(ErrorResponse(MEDIA_SOURCE_IMAGE_SIZE_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_size_error)), map.get(KEY_EXTRA))
            StatusReporter.reportError(MEDIA_SOURCE_IMAGE_SIZE_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_size_error))
            sendStatusLog(UPLOAD_PIC_CHECK_PIC, false, MEDIA_SOURCE_IMAGE_SIZE_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_image_size_error))
            return
        }
        // Each failed check above writes its own UPLOAD_PIC_CHECK_PIC entry, so an attempt logs
        // this step exactly once.
        sendStatusLog(UPLOAD_PIC_CHECK_PIC, true, 0, "")

        // 允许上传，启动文件上传
        startUpload(fetchUploadParamResult, path, object : UploadListener {
            // Progress values are passed through unchanged, together with the caller's extra.
            override fun onProgress(progress: Long) {
                callback.onUploading(progress, map.get(KEY_EXTRA))
            }

            // With review on, success is not reported here: requestReview sends the store URI, and
            // UploadImageCallback answers the game later. Without review, the game gets the CDN
            // URL at once and the overall status is reported as success.
            override fun onComplete(imageInfo: ImageInfo) {
                sendStatusLog(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, true, 0, "")
                // 上传成功
                if (isNeedReview(map)) {
                    // 需要审核，调用审核接口
                    requestReview(activity, callback, map, imageInfo)
                } else {
                    val cdnUrl = generateVcloudCdnUrl(fetchUploadParamResult.vCloudCdnHost,
                            imageInfo.storeUri,
                            fetchUploadParamResult.vCloudTemplate)
                    callback.onUploadSuccess(UploadImageResult(
                            SUCCESS,
                            "",
                            true,
                            map.get(KEY_FILE_PATH),
                            cdnUrl,
                            imageInfo.storeUri
                    ), map.get(KEY_EXTRA))

                    MediaMonitor.reportStatus("gsdk_mediaupload_status_all", SUCCESS)
                }
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Timber.tag(TAG).i("upload image ($path) to vcloud fail")
                callback.onUploadFailed(ErrorResponse(MEDIA_IMAGE_UPLOAD_CLOUD_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)), map.get(KEY_EXTRA))
                StatusReporter.reportError(MEDIA_IMAGE_UPLOAD_CLOUD_ERROR, activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error))
                // The status log keeps the uploader's own error code and message, while the game
                // always gets MEDIA_IMAGE_UPLOAD_CLOUD_ERROR.
                sendStatusLog(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, false, errCode, errMsg ?: activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error))
            }
        })
    }

    /**
     * 上传成功后进行安全审核
     */
    private fun requestReview(
            activity: Activity,
            callback: UploadImgCallback,
            map: MutableMap<String, String>,
            imageInfo: ImageInfo
    ) {
        // The secure headers are read under this instance's lock, then passed in ImageInfoReq.
        var secureData: String = ""
        synchronized(this) {
            secureData = ModuleManager.getService(ISecureService::class.java)!!.secureHeaders
        }

        // boe环境
        val boeToken = if (BOE) GameSdkConfig.getUniqueId() else null
        // The unique id goes in the first argument only when the BOE flag is set; otherwise null
        // is passed.
        val request: Request = retrofit.create(Request::class.java)
        // The token can be asserted non-null because both upload methods require a non-empty token
        // whenever review is on; a null storeUri is sent as an empty string.
        request.requestReviewImage(
                boeToken,
                true,
                ImageInfoReq(
                        map.get(KEY_IMAGE_TOKEN)!!,
                        ImageInfoData(true, imageInfo.storeUri ?: ""),
                        secureData
                )
        ).enqueue(UploadImageCallback(map, callback, activity))
    }

    /**
     * 判断是否需要审核
     */
    private fun isNeedReview(map: Map<String, String>): Boolean {
        // Review is on by default. A missing entry gives true, and only "false" in any letter
        // case, such as "False", gives false; "0" or "no" still mean review.
        return if (map.get(KEY_NEED_REVIEW) == null) {
            true
        } else {
            !map.get(KEY_NEED_REVIEW).equals("false", true)
        }
    }

    /**
     * Write permission is asked for on the upload paths but, as in MediaUploadReceiver, not
     * required: newer Android versions never grant it.
     */
    private fun hasRequiredPermissions(context: Activity, permissions: Array<String>): Boolean =
            PermissionUtil.hasPermissions(context, *permissions.filter { it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray())

    /**
     * 根据返回的地址，拼接 vcloud cdn 地址
     */
    private fun generateVcloudCdnUrl(
            vCloudCdnHost: String?,
            imageUri: String?,
            vCloudTemplate: String?
    ): String {
        return "https://" + vCloudCdnHost + "/" + imageUri + vCloudTemplate
    }

    /**
     * 初始化时加入生命周期回调方法，模块初始化时绑定
     */
    fun onInit(app: Context?, sdkConfig: SdkConfig?) {
        // 初始化 Media Callback回调
        CallbackRegistry.getInstance().register(EmulatorCheckCallback())
        // 初始化图片上传模块
        ModuleInitializer.initialize(app, UploadImageModule())
    }
}
