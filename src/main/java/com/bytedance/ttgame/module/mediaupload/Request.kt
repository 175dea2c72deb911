/*
 * Describes the image endpoints under gimage/api/v1 as a Retrofit-style interface: fetching upload
 * parameters for an image token, requesting an upload without audit, submitting image info for
 * review, and turning one or many image UUIDs into download links. Every reply is wrapped in the
 * generic Response envelope, which carries a code and message beside a nullable data payload of
 * the endpoint's own type.
 */
package com.bytedance.ttgame.module.mediaupload

import app.optional.mediaupload.FetchUploadParamResult
import app.optional.mediaupload.ImageInfoReq
import app.optional.mediaupload.QueryUrlReq
import app.optional.mediaupload.ReviewResult
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response

/**
 * Methods only declare requests, and a returned Call sends nothing until it is executed or
 * enqueued.
 */
interface Request {

    /**
     * 获取上传参数
     */
    @GET("gimage/api/v1/vcloud/params")
    fun acquireUploadParams(
        @Query("image_token") imageToken: String
    ): Call<Response<FetchUploadParamResult>>

    /**
     * 请求免审核上传图片
     */
    @POST("gimage/api/v1/no-audit/upload")
    fun requestUploadImage(
        @AddCommonParam addCommonParam: Boolean
    ): Call<Response<FetchUploadParamResult>>

    /**
     * 请求审核
     */
    @POST("gimage/api/v1/review")
    fun requestReviewImage(
        @Query("gsdk_open_id") gsdk_open_id: String?,
        @AddCommonParam addCommonParam: Boolean,
        @Body req: ImageInfoReq
    ): Call<Response<ReviewResult>>

    /**
     * 根据UUID获取图片下载链接
     */
    @GET("gimage/api/v1/image/url")
    fun queryImageUrl(
        @Query("image_uuid") imageUUID: String
    ): Call<Response<DownLoadImageResult>>

    /**
     * 批量根据UUID获取图片下载链接
     */
    @POST("gimage/api/v1/image/urls/batch")
    fun queryImageUrls(
        @Body req: QueryUrlReq,
        @AddCommonParam addCommonParam: Boolean
    ): Call<Response<Map<String, String>>>
}
