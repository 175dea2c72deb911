/*
 * Reports an upload error twice, once under the error-only event and once under the all-status
 * event, both with STATUS_ERROR.
 */
package app.optional.mediaupload

const val ALL_EVENT_NAME = "gsdk_mediaupload_status_all"
const val ERROR_EVENT_NAME = "gsdk_mediaupload_status_error"

object StatusReporter {
    fun reportError(code: Int, msg: String?) {
        with(MediaMonitor) {
            reportStatus(ERROR_EVENT_NAME, STATUS_ERROR, code, msg)
            reportStatus(ALL_EVENT_NAME, STATUS_ERROR, code, msg)
        }
    }
}
