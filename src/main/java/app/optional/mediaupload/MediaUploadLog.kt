/*
 * Builds JSON event payloads and sends them through the SDK core logger.
 */
package app.optional.mediaupload

import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject

fun sendStatusLog(event: String, status: Boolean, errorCode: Int, msg: String) {
    val logJson = JSONObject()
    // The flag is logged as 1 or 0, not as a JSON boolean.
    logJson.put("status", if (status) 1 else 0)
    logJson.put("error_code", errorCode)
    logJson.put("error_msg", msg)

    sendEventLog(event, logJson)
}

fun sendEventLog(event: String, param: JSONObject) {
    SdkCoreData.getInstance().sendLog(event, param)
}
