/*
 * Request body pairing an image token and its ImageInfoData with an encrypted header string.
 */
package app.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ImageInfoReq(
    @SerializedName("image_token")
    val imageToken: String,
    @SerializedName("image_info")
    val imageInfo: ImageInfoData,
    @SerializedName("encrypted_header")
    val secureHeader: String
)
