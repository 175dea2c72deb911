/*
 * Stand-in for the game's image server (gimage/api/v1) and for the image cloud that stores the
 * uploaded bytes and serves them back: plain HTTP on the loopback address. Its image tokens, users,
 * limits and port come from the code that starts it. On its own:
 *   ImageServer PORT TOKENS USERS MAX_IMAGE_KB RATIO   (TOKENS and USERS comma-separated, RATIO w:h)
 */
package imageserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ImageServer(
        private val imageTokens: Set<String>,
        private val users: Set<String>,
        private val maxImageKb: Int,
        private val imageRatio: String,
        port: Int = 0
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val uploadTokens = ConcurrentHashMap.newKeySet<String>()
    private val images: MutableMap<String, ByteArray> = ConcurrentHashMap()
    private val gson = Gson()

    /** host:port, as the upload settings give it. */
    val host: String get() = "127.0.0.1:${server.address.port}"
    val url: String get() = "http://$host/"

    init {
        api("vcloud/params") { query, _ ->
            if (query["image_token"] in imageTokens) success(uploadSettings()) else failure(1001, "unknown image token")
        }
        api("no-audit/upload") { query, _ ->
            if (query[COMMON_PARAM] in users) {
                success(uploadSettings() + mapOf("vcloud_cdn_host" to host, "vcloud_template" to "?tpl=origin"))
            } else {
                failure(1002, "unknown user")
            }
        }
        api("review") { _, body ->
            if (body.get("image_token")?.asString in imageTokens) {
                val imageUri = body.getAsJsonObject("image_info")?.get("image_uri")?.asString
                success(mapOf("review_result" to (imageUri in images)))
            } else {
                failure(1003, "unknown image token")
            }
        }
        api("image/url") { query, _ ->
            val uuid = query["image_uuid"]
            if (uuid != null && uuid in images) success(mapOf("image_url" to imageUrl(uuid))) else failure(1004, "unknown image uuid")
        }
        api("image/urls/batch") { _, body ->
            success(body.getAsJsonArray("image_uuids").map { it.asString }.filter { it in images }.associateWith(::imageUrl))
        }
        server.createContext("/upload") { exchange ->
            if (queryOf(exchange)["token"] in uploadTokens) {
                val storeUri = "mediaupload/" + UUID.randomUUID()
                images[storeUri] = exchange.requestBody.readBytes()
                answer(exchange, 200, gson.toJson(mapOf("store_uri" to storeUri)).toByteArray())
            } else {
                answer(exchange, 403, "unknown upload token".toByteArray())
            }
        }
        // every other path: a stored image, by its store uri
        server.createContext("/") { exchange ->
            val image = images[exchange.requestURI.path.removePrefix("/")]
            if (image != null) answer(exchange, 200, image) else answer(exchange, 404, "no such image".toByteArray())
        }
    }

    fun start(): ImageServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun imageUrl(storeUri: String) = url + storeUri

    private fun uploadSettings(): Map<String, Any> {
        val token = UUID.randomUUID().toString()
        uploadTokens.add(token)
        return mapOf("vcloud_token" to token, "vcloud_host" to host, "file_retry_count" to 1,
                "slice_retry_count" to 2, "slice_timeout" to 10, "socket_num" to 1, "max_fail_times" to 30,
                "max_image_volumn" to maxImageKb, "image_ratio" to imageRatio)
    }

    private fun success(data: Any) = mapOf("code" to 0, "message" to "success", "data" to data)

    private fun failure(code: Int, message: String) = mapOf("code" to code, "message" to message)

    /** An endpoint of gimage/api/v1 that answers in the code/message/data envelope. */
    private fun api(path: String, handle: (Map<String, String>, JsonObject) -> Map<String, Any>) {
        server.createContext("/gimage/api/v1/$path") { exchange ->
            val text = exchange.requestBody.reader().readText()
            val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
            answer(exchange, 200, gson.toJson(handle(queryOf(exchange), body)).toByteArray())
        }
    }

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
            (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }

    private fun answer(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The query name under which the client sends the signed-in user's unique id. */
        const val COMMON_PARAM = "unique_id"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ImageServer(args[1].split(",").toSet(), args[2].split(",").toSet(),
                    args[3].toInt(), args[4], args[0].toInt()).start()
            println("image server at ${server.url}")
        }
    }
}
