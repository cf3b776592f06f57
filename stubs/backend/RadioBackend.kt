// Stand-in for the radio's backend (a server that can't be had): an HTTP server on this machine that serves the
// API, ICY streams of silence and a cover from a JSON data file.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class RadioBackend(
    dataFile: File = File("stubs/backend.json"),
    /** How long each song of a playlist is on air. */
    private val songMs: Long = 10_000
) {
    private val data = JSONObject(dataFile.readText())
    private val cover = File(dataFile.parentFile, "cover.png").readBytes()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${server.address.port}/"

    /** The path and query of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        // Each stream keeps a thread while its listener stays.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            try {
                serve(exchange, exchange.requestURI.path.trim('/').split('/'))
            } catch (e: IOException) {
                // The listener left.
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange, path: List<String>) {
        val station = path.getOrNull(1)?.let { find(data.getJSONArray("stations"), it) }
        val podcast = path.getOrNull(1)?.let { find(data.getJSONArray("podcasts"), it) }
        val json = when {
            path == listOf("stations") -> list(data.getJSONArray("stations")) { json, item ->
                val stream = url + "stream/" + json.getInt("id")
                item.put("stream", stream).put("songOnair", url + "songonair/" + json.getInt("id"))
                if (json.optBoolean("hd")) item.put("streamHd", "$stream/hd")
            }
            path == listOf("podcasts") -> list(data.getJSONArray("podcasts")) { _, _ -> }
            path.getOrNull(2) == "episodes" && podcast != null -> list(podcast.getJSONArray("episodes")) { json, item ->
                item.put("stream", url + "episode/" + json.getInt("id"))
            }
            path[0] == "songonair" && station != null -> song(station).put("cover", url + "cover.png")
            else -> null
        }
        when {
            json != null -> send(exchange, "application/json", json.toString().toByteArray())
            path[0] == "stream" && station != null -> stream(exchange, station, path.getOrNull(2) == "hd")
            path[0] == "episode" && path.size == 2 -> send(exchange, "audio/mpeg", ByteArray(EPISODE_BYTES))
            path == listOf("cover.png") -> send(exchange, "image/png", cover)
            else -> send(exchange, "text/plain", "Not found".toByteArray(), 404)
        }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun find(array: JSONArray, id: String) = objects(array).firstOrNull { it.getInt("id").toString() == id }

    /** Each entry as the API reads it: id, name, image, and what [more] adds. */
    private fun list(array: JSONArray, more: (JSONObject, JSONObject) -> Unit) = JSONArray(objects(array).map { json ->
        JSONObject().put("id", json.getInt("id")).put("name", json.getString("name")).put("image", url + "cover.png")
            .also { more(json, it) }
    })

    /** The song that the station's stream plays now: its playlist goes round by the clock. */
    private fun song(station: JSONObject): JSONObject {
        val playlist = station.getJSONArray("playlist")
        val song = playlist.getJSONObject((System.currentTimeMillis() / songMs % playlist.length()).toInt())
        return JSONObject().put("title", song.getString("title")).put("artist", song.getString("artist"))
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Silence at 128 kbit/s, with an ICY metadata block after every META_INTERVAL bytes when the listener asks. */
    private fun stream(exchange: HttpExchange, station: JSONObject, hd: Boolean) {
        val metadata = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        exchange.responseHeaders.add("icy-name", station.getString("name"))
        exchange.responseHeaders.add("icy-br", if (hd) "320" else "128")
        if (metadata) exchange.responseHeaders.add("icy-metaint", META_INTERVAL.toString())
        exchange.sendResponseHeaders(200, 0)
        val silence = ByteArray(META_INTERVAL)
        while (true) {
            exchange.responseBody.write(silence)
            if (metadata) {
                val song = song(station)
                val text = "StreamTitle='${song.getString("artist")} - ${song.getString("title")}';".toByteArray()
                val blocks = (text.size + 15) / 16
                exchange.responseBody.write(blocks)
                exchange.responseBody.write(text.copyOf(blocks * 16))
            }
            exchange.responseBody.flush()
            Thread.sleep(META_INTERVAL * 1000L / 16_000)
        }
    }

    private companion object {
        const val META_INTERVAL = 4000
        const val EPISODE_BYTES = 64_000
    }
}
