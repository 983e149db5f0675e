/*
 * Stand-in for the viewer's REST server (another program, not part of this app). It serves the
 * endpoints of api/SpaceService.kt that the app calls, from a data folder:
 *   devices.json   [{device_id, api_key, tags, mgr_id, security_code, layouts: [...], media: [names]}]
 *   media/         the images /v1/cus/file lists; served at /media/<name>
 *   commands.json  {deviceId: [{command, event, ss_upload}, ...]}: /v1/cmd hands out one per call
 *   update/        the update file: /v1/update answers its url, size and SHA-256; served at /update/<name>
 *   uploads/       what /v1/upload stores (under rootPath); the upload check answers their SHA-256
 *   reports.jsonl  every report posted to /v1/rcv and /v1/rcv/current, one JSON line each
 * Every answer is computed from the folder and what was posted. Written for this project's tests
 * and its start command; it is not the real server.
 */
package spacestub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class SpaceStubServer(@Volatile var data: File, port: Int = 0) {
    private val gson = Gson()
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, fail("server error: ${e.message}"))
            } finally {
                ex.close()
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val route = path.take(2).joinToString("/")
        when {
            ex.requestMethod == "GET" && path.size == 2 && path[0] in listOf("media", "update") ->
                serveFile(ex, File(File(data, path[0]), path[1]))
            route == "v1/security" && path.size == 3 -> security(ex, path[2])
            route == "v1/info" && path.getOrNull(2) == "file" -> uploadCheck(ex, query)
            route == "v1/rcv" -> report(ex, path, query, body)
            path.size == 3 && route in DEVICE_ROUTES || (path.size == 4 && route == "v1/cus") -> {
                val deviceId = path.last()
                val device = device(deviceId)
                if (device == null || device.str("api_key") != query["apiKey"]?.firstOrNull()) {
                    reply(ex, 401, fail("unknown device or apiKey"))
                    return
                }
                when (route) {
                    "v1/info" -> reply(ex, 200, ok().apply {
                        add("device", JsonObject().apply {
                            addProperty("device_id", deviceId)
                            addProperty("tags", device.str("tags"))
                            addProperty("ss_filename", "")
                            addProperty("ss_folder", "")
                            addProperty("ss_upload", false)
                        })
                        add("layouts", device.getAsJsonArray("layouts") ?: JsonArray())
                    })
                    "v1/cfg" -> reply(ex, 200, ok().apply {
                        add("device", JsonObject().apply { addProperty("device_id", deviceId) })
                        add("layouts", device.getAsJsonArray("layouts") ?: JsonArray())
                    })
                    "v1/cmd" -> reply(ex, 200, ok().apply { add("device", nextCommand(deviceId)) })
                    "v1/cus" -> reply(ex, 200, ok().apply { add("files", mediaList(ex, device)) })
                    "v1/update" -> update(ex)
                    "v1/upload" -> upload(ex, deviceId, body)
                }
            }
            else -> reply(ex, 404, fail("no such endpoint: ${ex.requestMethod} ${ex.requestURI.rawPath}"))
        }
    }

    // ---------------------------------------------------------------- devices and answers

    private fun devices(): List<JsonObject> {
        val file = File(data, "devices.json")
        if (!file.exists()) return emptyList()
        return JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject }
    }

    private fun device(deviceId: String) = devices().firstOrNull { it.str("device_id") == deviceId }

    private fun security(ex: HttpExchange, code: String) {
        val device = devices().firstOrNull { it.str("security_code") == code }
            ?: return reply(ex, 404, fail("unknown security code"))
        reply(ex, 200, ok().apply {
            add("device", JsonObject().apply {
                addProperty("device_id", device.str("device_id"))
                addProperty("api_key", device.str("api_key"))
            })
        })
    }

    private fun mediaList(ex: HttpExchange, device: JsonObject): JsonArray {
        val files = JsonArray()
        device.getAsJsonArray("media")?.forEachIndexed { index, name ->
            val file = File(File(data, "media"), name.asString)
            if (!file.isFile) return@forEachIndexed
            files.add(JsonObject().apply {
                addProperty("file_id", index + 1)
                addProperty("valid_method", "size")
                addProperty("url", base(ex) + "media/" + file.name)
                addProperty("file_size", file.length())
                addProperty("local_filename", file.name)
            })
        }
        return files
    }

    @Synchronized
    private fun nextCommand(deviceId: String): JsonObject {
        val file = File(data, "commands.json")
        val all = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
        val queue = all.getAsJsonArray(deviceId) ?: JsonArray()
        val next = if (queue.size() > 0) queue.remove(0).asJsonObject else JsonObject()
        all.add(deviceId, queue)
        file.writeText(gson.toJson(all))
        return JsonObject().apply {
            addProperty("command", next.str("command"))
            addProperty("event", next.str("event"))
            addProperty("ss_upload", next.get("ss_upload")?.asBoolean ?: false)
        }
    }

    private fun update(ex: HttpExchange) {
        // No update file: a plain 404 without a body.
        val file = File(data, "update").listFiles()?.filter { it.isFile }?.minByOrNull { it.name }
            ?: return ex.sendResponseHeaders(404, -1)
        reply(ex, 200, ok().apply {
            addProperty("url", base(ex) + "update/" + file.name)
            addProperty("file_size", file.length())
            addProperty("hash", sha256(file))
        })
    }

    /** Upload check: for each name= asked, the SHA-256 of the stored upload of that name. */
    private fun uploadCheck(ex: HttpExchange, query: Map<String, List<String>>) {
        val device = device(query["deviceID"]?.firstOrNull().orEmpty())
        if (device == null || device.str("api_key") != query["apiKey"]?.firstOrNull()) {
            return reply(ex, 401, fail("unknown device or apiKey"))
        }
        val stored = File(data, "uploads").walkTopDown().filter { it.isFile }.associateBy { it.name }
        reply(ex, 200, ok().apply {
            query["name"].orEmpty().forEach { name -> stored[name]?.let { addProperty(name, sha256(it)) } }
        })
    }

    private fun upload(ex: HttpExchange, deviceId: String, body: ByteArray) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return reply(ex, 400, fail("multipart body expected"))
        val parts = Multipart.parse(body, boundary)
        val root = parts.firstOrNull { it.name == "rootPath" }?.text()?.takeIf { it.isNotBlank() } ?: "mgr/$deviceId"
        val folder = File(File(data, "uploads"), root.replace("..", ""))
        val hashes = JsonObject()
        parts.filter { it.fileName != null }.forEach { part ->
            folder.mkdirs()
            val file = File(folder, File(part.fileName!!).name)
            file.writeBytes(part.bytes)
            hashes.addProperty(file.name, sha256(file))
        }
        if (hashes.size() == 0) return reply(ex, 400, fail("no file part"))
        reply(ex, 200, ok().apply { add("files", hashes) })
    }

    /** Records a report: /v1/rcv (body only) or /v1/rcv/current/{deviceId}?apiKey= */
    private fun report(ex: HttpExchange, path: List<String>, query: Map<String, List<String>>, body: ByteArray) {
        if (ex.requestMethod != "POST") return reply(ex, 405, fail("POST expected"))
        val json = runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull()
            ?: return reply(ex, 400, fail("JSON body expected"))
        // The path and query carry the app's current values, which may be blank; the body its own.
        val deviceId = path.getOrNull(3) ?: json.str("deviceID").ifEmpty { json.str("displayID") }
        val apiKey = query["apiKey"]?.firstOrNull().orEmpty().ifEmpty { json.str("apiKey").ifEmpty { json.str("apikey") } }
        if (device(deviceId)?.str("api_key") != apiKey) return reply(ex, 401, fail("unknown device or apiKey"))
        val line = JsonObject().apply {
            addProperty("path", ex.requestURI.rawPath)
            addProperty("time", System.currentTimeMillis())
            add("body", json)
        }
        synchronized(this) { File(data, "reports.jsonl").appendText(gson.toJson(line) + "\n") }
        reply(ex, 200, ok())
    }

    /** The reports recorded so far, oldest first: the body of each. */
    fun reports(): List<JsonObject> {
        val file = File(data, "reports.jsonl")
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotBlank() }
            .map { JsonParser.parseString(it).asJsonObject.getAsJsonObject("body") }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private fun serveFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return reply(ex, 404, fail("no such file"))
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun reply(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun ok() = JsonObject().apply { addProperty("code", 0); addProperty("message", "Ok") }

    private fun fail(message: String) = JsonObject().apply { addProperty("code", -1); addProperty("message", message) }

    private fun base(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + "/"

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            .groupBy({ it.first }, { it.second })

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        private val DEVICE_ROUTES = setOf("v1/info", "v1/cfg", "v1/cmd", "v1/update", "v1/upload")

        fun sha256(file: File): String =
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    }
}

/** A multipart/form-data body split into its parts. */
private object Multipart {
    class Part(val name: String?, val fileName: String?, val bytes: ByteArray) {
        fun text() = String(bytes)
    }

    fun parse(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headerStart)
            if (next < 0 || headerStart > body.size) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd in 0 until next) {
                val headers = String(body.copyOfRange(headerStart, headerEnd))
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                parts += Part(name, fileName, body.copyOfRange(headerEnd + 4, next - 2))
            }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
