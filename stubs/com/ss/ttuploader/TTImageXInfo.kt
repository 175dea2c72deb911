/* Stand-in for the image-cloud uploader library's result of one file (com.ss.ttuploader). */
package com.ss.ttuploader

class TTImageXInfo {
    @JvmField var mFileIndex: Int = 0
    @JvmField var mProgress: Long = 0L
    @JvmField var mErrcode: Long = 0L
    @JvmField var mStoreUri: String? = null
    @JvmField var mMediaInfo: String? = null
}
