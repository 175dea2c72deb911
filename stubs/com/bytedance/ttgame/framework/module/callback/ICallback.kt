/* Stand-in for the host framework's result callback. */
package com.bytedance.ttgame.framework.module.callback

interface ICallback<T> {
    fun onSuccess(result: T?)

    fun onFailed(result: T?)
}
