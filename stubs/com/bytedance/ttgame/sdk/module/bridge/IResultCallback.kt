/* Stand-in for the host framework's script bridge callback. */
package com.bytedance.ttgame.sdk.module.bridge

interface IResultCallback {
    fun onSuccess(result: Map<String, Any?>)

    fun onFailed(result: Map<String, Any?>)
}
