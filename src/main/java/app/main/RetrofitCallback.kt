package app.main

import com.bytedance.retrofit2.Call

/**
 * What [Call.enqueue] delivers to, on the main thread: the answer of the server, whatever its HTTP
 * status, or the failure when none came.
 */
interface RetrofitCallback<T> {
    fun onResponse(call: Call<T>?, rawRsp: RetrofitResponse<T>?)

    fun onFailure(call: Call<T>?, t: Throwable)
}
