/*
 * Holds one review_result flag; Gson leaves it false when the key is missing.
 */
package app.optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ReviewResult(
        @SerializedName("review_result") val reviewResult: Boolean
)
