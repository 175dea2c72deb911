/* Stand-in for the host framework's SDK monitor: it keeps each event for the host to read. */
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import org.json.JSONObject

object SdkMonitorManager {
    val events = ArrayList<MonitorEvent>()

    fun monitorEvent(name: String, status: JSONObject, metric: JSONObject?, extra: JSONObject) {
        events.add(MonitorEvent(name, status, metric, extra))
    }
}
