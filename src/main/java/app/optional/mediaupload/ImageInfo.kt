/*
 * Carries one finished image upload's result, copied from the uploader's completion info.
 */
package app.optional.mediaupload

data class ImageInfo(
        var storeUri: String? = null,
        var mFileIndex: Int = -1,
        var mProgress: Long = 0L,
        var mErrcode: Long = 0L,
        var mMediaInfo: String? = null
)
