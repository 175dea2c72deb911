/*
 * Stand-in for the image-cloud uploader library (com.ss.ttuploader). It speaks plain HTTP, whatever
 * setEnableHttps says, to the upload endpoint of the local server stand-in (stubs/imageserver):
 * POST http://<domain>/upload?token=<token> with the file's bytes, answered by {"store_uri": ...}.
 */
package com.ss.ttuploader

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class TTImageXUploader {
    private var token: String? = null
    private var domain: String? = null
    private var listener: TTImageXUploaderListener? = null
    private var reader: TTMediaDataReader? = null
    private var fileRetryCount = 1
    private var sliceTimeoutSeconds = 40

    fun setUploadToken(token: String?) {
        this.token = token
    }

    fun setEnableHttps(enable: Int) {}

    fun setFilePath(count: Int, paths: Array<String>) {}

    fun setImageUploadDomain(domain: String?) {
        this.domain = domain
    }

    fun setListener(listener: TTImageXUploaderListener) {
        this.listener = listener
    }

    fun setMaxFailTime(times: Int) {}

    fun setSliceReTryCount(count: Int) {}

    fun setFileRetryCount(count: Int) {
        fileRetryCount = count
    }

    fun setSocketNum(num: Int) {}

    fun setSliceTimeout(seconds: Int) {
        sliceTimeoutSeconds = seconds
    }

    fun setMediaDataReader(reader: TTMediaDataReader, count: Int) {
        this.reader = reader
    }

    /** Uploads off the main thread; the listener is told on the main thread. */
    fun start() {
        Thread { upload() }.start()
    }

    fun close() {}

    private fun upload() {
        val bytes = readAll()
        var errcode = -1L
        if (bytes != null) {
            for (attempt in 0..fileRetryCount) {
                try {
                    val storeUri = send(bytes)
                    UploadEventManager.instance.add("attempt $attempt to $domain: stored $storeUri")
                    notify(3, 100, TTImageXInfo().also { it.mProgress = 100; it.mStoreUri = storeUri })
                    return
                } catch (e: IOException) {
                    UploadEventManager.instance.add("attempt $attempt to $domain: ${e.message}")
                    errcode = ((e as? HttpError)?.code ?: -1).toLong()
                }
            }
        }
        notify(4, 0, TTImageXInfo().also { it.mErrcode = errcode })
    }

    private fun readAll(): ByteArray? {
        val reader = reader ?: return null
        if (reader.open(0) < 0) return null
        try {
            val bytes = ByteArray(reader.getValue(0, 0).toInt())
            val slice = ByteArray(SLICE)
            var position = 0
            while (position < bytes.size) {
                val count = reader.read(0, position.toLong(), slice, minOf(SLICE, bytes.size - position))
                if (count <= 0) return null
                slice.copyInto(bytes, position, 0, count)
                position += count
            }
            return bytes
        } finally {
            reader.close(0)
        }
    }

    private fun send(bytes: ByteArray): String {
        val url = URL("http://$domain/upload?token=" + URLEncoder.encode(token ?: "", "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = sliceTimeoutSeconds * 1000
        connection.readTimeout = sliceTimeoutSeconds * 1000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bytes.size)
        try {
            connection.outputStream.use { out ->
                var sent = 0
                while (sent < bytes.size) {
                    val count = minOf(SLICE, bytes.size - sent)
                    out.write(bytes, sent, count)
                    sent += count
                    notify(1, sent * 100L / bytes.size, null)
                }
            }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw HttpError(code)
            val answer = connection.inputStream.use { it.reader().readText() }
            return Gson().fromJson(answer, JsonObject::class.java).get("store_uri").asString
        } finally {
            connection.disconnect()
        }
    }

    private fun notify(what: Int, parameter: Long, info: TTImageXInfo?) {
        Handler(Looper.getMainLooper()).post { listener?.onNotify(what, parameter, info) }
    }

    private class HttpError(val code: Int) : IOException("HTTP $code")

    private companion object {
        const val SLICE = 64 * 1024
    }
}
