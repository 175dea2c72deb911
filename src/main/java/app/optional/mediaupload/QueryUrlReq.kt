/*
 * Request body sending image UUIDs as a JSON array under image_uuids.
 */
package app.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class QueryUrlReq(
        @SerializedName("image_uuids") val imageUUIDs: Array<String>
)
