/*
 * Stand-in for the HTTP client library com.bytedance.retrofit2: create() turns an interface of
 * annotated methods into HTTP calls to the base URL, with Gson for the JSON bodies.
 */
package com.bytedance.retrofit2

import android.os.Handler
import android.os.Looper
import app.main.RetrofitCallback
import app.main.RetrofitResponse
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.google.gson.Gson
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class Retrofit(private val baseUrl: String) : IRetrofit {

    /**
     * Every method called on the proxy becomes a request here, including toString, equals and
     * hashCode. Retrofit instead answers methods declared by Object itself.
     */
    override fun <T> create(service: Class<T>): T =
            service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
                newCall(method, args ?: emptyArray())
            })

    private fun newCall(method: Method, args: Array<Any?>): Call<Any?> {
        val get = method.getAnnotation(GET::class.java)
        val query = ArrayList<String>()
        var body: String? = null
        method.parameterAnnotations.forEachIndexed { i, annotations ->
            for (annotation in annotations) when (annotation) {
                is Query -> args[i]?.let { query.add(annotation.value + "=" + URLEncoder.encode(it.toString(), "UTF-8")) }
                is AddCommonParam -> if (args[i] == true) {
                    query.add(COMMON_PARAM + "=" + URLEncoder.encode(GameSdkConfig.getUniqueId(), "UTF-8"))
                }
                is Body -> body = GSON.toJson(args[i])
            }
        }
        // A method with neither @GET nor @POST ends in a NullPointerException here. Retrofit
        // rejects it with an IllegalArgumentException that names the missing HTTP method
        // annotation.
        val path = get?.value ?: method.getAnnotation(POST::class.java).value
        val url = baseUrl.trimEnd('/') + "/" + path + (if (query.isEmpty()) "" else "?" + query.joinToString("&"))
        val type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
        return Call(url, if (get != null) "GET" else "POST", body, type)
    }

    companion object {
        /** The query name of the signed-in user's unique id. */
        const val COMMON_PARAM = "unique_id"
        internal val GSON = Gson()
    }
}

/** One request; [enqueue] sends it off the main thread and answers on the main thread. */
class Call<T> internal constructor(
        private val url: String,
        private val method: String,
        private val body: String?,
        private val type: Type
) {
    fun enqueue(callback: RetrofitCallback<T>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val response = execute()
                main.post { callback.onResponse(this, response) }
            } catch (e: Exception) {
                main.post { callback.onFailure(this, e) }
            }
        }.start()
    }

    private fun execute(): RetrofitResponse<T> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.requestMethod = method
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { out -> out.write(it.toByteArray()) }
        }
        try {
            val code = connection.responseCode
            // Outside 2xx the stub returns only the status and never reads the error body, whereas
            // Retrofit keeps that body for the caller as the response's errorBody.
            if (code !in 200..299) return RetrofitResponse(code, null)
            val text = connection.inputStream.use { it.reader().readText() }
            return RetrofitResponse(code, Retrofit.GSON.fromJson<T>(text, type))
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
