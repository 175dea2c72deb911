/* Stand-in for the host framework's monitor: it keeps each event for the host to read. */
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import org.json.JSONObject

object MonitorManager {
    val events = ArrayList<MonitorEvent>()

    fun monitorEvent(name: String, status: JSONObject, metric: JSONObject?, extra: JSONObject) {
        events.add(MonitorEvent(name, status, metric, extra))
    }
}

class MonitorEvent(val name: String, val status: JSONObject, val metric: JSONObject?, val extra: JSONObject) {
    override fun toString() = "$name status=$status metric=$metric extra=$extra"
}
