/* Stand-in for the host framework's core data: the app context, the config and the event log. */
package com.bytedance.ttgame.sdk.module.core.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject
import timber.log.Timber

class SdkCoreData private constructor() {
    lateinit var appContext: Context
    var config = SdkConfig()
    var isDebug = false

    /** Every event sent, in order, for the host to read. */
    val events = ArrayList<Pair<String, JSONObject>>()

    fun sendLog(event: String, params: JSONObject) {
        events.add(event to params)
        Timber.tag("SdkCoreData").i("%s %s", event, params)
    }

    companion object {
        private val INSTANCE = SdkCoreData()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
