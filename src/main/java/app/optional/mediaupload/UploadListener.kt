/*
 * Callbacks that ImageUploader drives: progress values, one completion result, or an error.
 */
package app.optional.mediaupload

interface UploadListener {
    fun onProgress(progress: Long)
    fun onComplete(info: ImageInfo)
    fun onError(code: Int, message: String?)
}
