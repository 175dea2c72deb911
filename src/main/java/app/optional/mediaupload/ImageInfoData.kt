/*
 * Describes one uploaded image as JSON: success flag, URI, file name, MD5 and pixel size.
 */
package app.optional.mediaupload

import com.google.gson.annotations.SerializedName

/**
 * The empty-string and 80 by 80 defaults apply to Kotlin calls only, not to Gson decoding.
 */
data class ImageInfoData(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("image_uri")
    val imageUri: String,
    @SerializedName("file_name")
    val fileName: String = "",
    @SerializedName("image_md5")
    val imageMd5: String = "",
    @SerializedName("image_width")
    val imageWidth: Int = 80,
    @SerializedName("image_height")
    val imageHeight: Int = 80
)
