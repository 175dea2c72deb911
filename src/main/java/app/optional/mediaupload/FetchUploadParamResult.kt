/*
 * Holds upload settings that Gson reads from snake_case JSON keys: token, host, file and slice
 * retry counts, slice timeout, socket count and image limits.
 */
package app.optional.mediaupload

import com.google.gson.annotations.SerializedName

/**
 * Gson skips this constructor, so a key missing from the JSON leaves its non-null field null or
 * zero.
 */
data class FetchUploadParamResult(
        @SerializedName("vcloud_token") val vCloudToken: String,
        @SerializedName("vcloud_host") val host: String,
        @SerializedName("file_retry_count") val fileRetryCount: Int,
        @SerializedName("slice_retry_count") val sliceRetryCount: Int,
        @SerializedName("slice_timeout") val sliceTimeout: Int,
        @SerializedName("socket_num") val socketNum: Int,
        @SerializedName("max_fail_times") val maxFailTimes: Int,
        @SerializedName("max_image_volumn") val maxImageVolumn: Int,
        @SerializedName("image_ratio") val imageRatio: String?,
        @SerializedName("vcloud_template") val vCloudTemplate: String?,
        @SerializedName("vcloud_cdn_host") val vCloudCdnHost: String?
)
