/*
 * Starts an upload by building an ImageUploader and calling initUploader.
 */
package app.optional.mediaupload

fun startUpload(param: FetchUploadParamResult?, path: String, listener: UploadListener) {
    ImageUploader(param, path, listener).initUploader()
}
