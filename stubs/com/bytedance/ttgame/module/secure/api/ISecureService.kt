/* Stand-in for the host framework's security service. */
package com.bytedance.ttgame.module.secure.api

import android.os.Build
import com.bytedance.ttgame.framework.module.spi.IService
import org.json.JSONObject

interface ISecureService : IService {
    val secureHeaders: String
}

/** The stand-in's header: this device's properties, as JSON. */
class SecureService : ISecureService {
    override val secureHeaders: String
        get() = JSONObject()
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("fingerprint", Build.FINGERPRINT)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .toString()
}
