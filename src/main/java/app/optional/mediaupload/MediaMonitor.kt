/*
 * Sends one status event under a given service name to two monitoring managers with the same
 * payload. The status object holds only the status value. The extra object wraps an inner object
 * that carries the error code and message only when status is STATUS_ERROR, and it stays empty
 * otherwise.
 */
package app.optional.mediaupload

import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import org.json.JSONObject

object MediaMonitor {
    private const val KEY_STATUS = "status"
    private const val KEY_EXTRA = "extra"
    private const val KEY_ERROR_CODE = "error_code"
    private const val KEY_ERROR_MSG = "error_msg"

    const val STATUS_OK = 0
    const val STATUS_ERROR = 1

    fun reportStatus(
            serviceName: String,
            status: Int,
            errorCode: Int? = null,
            errorMsg: String? = null
    ) {
        // For example, reportStatus(name, STATUS_ERROR, 5, "m") sends {"status":1} and
        // {"extra":{"error_code":5,"error_msg":"m"}}, while STATUS_OK sends {"status":0} and
        // {"extra":{}}.
        val statusJson = JSONObject().put(KEY_STATUS, status)
        val extraJson = JSONObject().put(
                KEY_EXTRA,
                JSONObject()
                        .apply {
                            if (status == STATUS_ERROR) {
                                put(KEY_ERROR_CODE, errorCode)
                                put(KEY_ERROR_MSG, errorMsg)
                            }
                        }
        )
        MonitorManager.monitorEvent(
                serviceName,
                statusJson,
                null,
                extraJson
        )

        SdkMonitorManager.monitorEvent(
                serviceName,
                statusJson,
                null,
                extraJson
        )
    }
}
