/* Stand-in for the image-cloud uploader library's listener (com.ss.ttuploader). */
package com.ss.ttuploader

interface TTImageXUploaderListener {
    /** what: 1 progress (parameter in percent), 3 done, 4 failed (info.mErrcode set). */
    fun onNotify(what: Int, parameter: Long, info: TTImageXInfo?)
}
