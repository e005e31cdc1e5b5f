/*
 * STUB: a small working replacement for the IPTV server that the app talks to, which can't be had
 * here. It is not the real server. It serves the app's REST paths on 127.0.0.1 from the data file
 * stubs/server-data.json (users, free-channels flag, channels, movies, audio languages): random
 * tokens, paging and category filters computed from the data, generated HLS playlists and small
 * MPEG-TS bodies (short AAC audio frames), plain PNG placeholders for logos and posters, and
 * analytics sessions whose heartbeat answers carry the commands queued through
 * POST /stub/commands. Compiled with the test sources; started by the tests and by WatniStart.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class WatniStubServer(private val port: Int = 18080, dataFile: File = File("stubs/server-data.json")) {

    private class User(
        val id: Int, val username: String, val password: String, val display_name: String,
        val package_name: String, val package_id: Int, val active: Boolean, val expires_at: String
    )

    private class Channel(val id: String, val name: String, val logo: String, val category: String, val source: String, val free: Boolean)

    private class Movie(
        val id: Int, val key: String, val name: String, val poster: String, val category: String, val year: String,
        val rating: Double, val genre: String, val description: String, val director: String, val cast: String,
        val duration: Int, val audio: List<String>
    )

    private class Data(
        val free_channels_enabled: Boolean, val languages: Map<String, String>,
        val users: List<User>, val channels: List<Channel>, val movies: List<Movie>
    )

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val tokens = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, MutableList<Map<String, Any>>>()
    private var server: HttpServer? = null

    /** Whether free channels are offered without sign-in; starts as the data file says. */
    @Volatile var freeChannelsEnabled = data.free_channels_enabled

    /** Every request's path and query, in order of arrival. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Milliseconds to wait before answering a request whose path and query start with the key. */
    val delays = ConcurrentHashMap<String, Long>()

    val baseUrl get() = "http://127.0.0.1:$port"

    fun start(): WatniStubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** Session ids opened through /api/analytics/start. */
    fun sessionIds(): Set<String> = sessions.keys.toSet()

    /** Queues heartbeat commands for [sessionId], or for every open session when it is null. */
    fun queueCommands(sessionId: String?, commands: Map<String, Any>) {
        (if (sessionId == null) sessions.values else listOfNotNull(sessions[sessionId])).forEach {
            synchronized(it) { it.add(commands) }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(exchange.requestURI.toString())
        delays.entries.find { exchange.requestURI.toString().startsWith(it.key) }?.let { Thread.sleep(it.value) }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val parts = path.trim('/').split("/")
        when {
            path == "/api/auth/login" -> login(exchange, json)
            path == "/api/auth/validate" ->
                if (user == null) error(exchange, 401, "Invalid or expired token")
                else send(exchange, mapOf("valid" to true, "user" to userInfo(user)))
            path == "/api/auth/logout" -> {
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens.remove(it) }
                send(exchange, mapOf("success" to true))
            }
            path == "/api/public/settings" -> send(exchange, mapOf("free_channels_enabled" to freeChannelsEnabled))
            path == "/api/public/channels" ->
                if (freeChannelsEnabled) send(exchange, data.channels.filter { it.free }.map(::channelInfo))
                else error(exchange, 403, "Free channels are disabled")
            path == "/stub/commands" -> {
                val commands = json.entrySet().filter { it.key != "session_id" }.associate { it.key to gson.fromJson(it.value, Any::class.java) }
                queueCommands(json.get("session_id")?.asString, commands)
                send(exchange, mapOf("queued" to commands, "sessions" to sessionIds()))
            }
            path == "/api/analytics/start" -> {
                val id = UUID.randomUUID().toString()
                sessions[id] = mutableListOf()
                send(exchange, mapOf("session_id" to id))
            }
            path == "/api/analytics/heartbeat" -> heartbeat(exchange, json)
            parts[0] == "logos" || parts[0] == "posters" -> sendBytes(exchange, "image/png", placeholder(parts.last(), parts[0] == "posters"))
            parts[0] == "stream-ts" && data.channels.any { it.id == parts.getOrNull(1) } -> live(exchange)
            parts[0] == "hls" -> hls(exchange, parts)
            user == null && path.startsWith("/api/") -> error(exchange, 401, "Authentication required")
            path == "/api/channels" -> send(exchange, data.channels.map(::channelInfo))
            path == "/api/movies/categories" -> send(exchange, mapOf("categories" to data.movies.map { it.category }.distinct().sorted()))
            path == "/api/movies" -> movies(exchange, query)
            parts.size == 4 && parts[1] == "movies" && parts[3] == "stream" && data.movies.any { it.key == parts[2] } ->
                send(exchange, mapOf("url" to "/hls/${parts[2]}/master.m3u8", "type" to "hls", "local" to false))
            else -> error(exchange, 404, "Not found")
        }
    }

    private fun login(exchange: HttpExchange, json: JsonObject) {
        val username = json.get("username")?.asString.orEmpty()
        val user = data.users.find { it.username == username && it.password == json.get("password")?.asString }
        when {
            user == null -> error(exchange, 401, "Invalid username or password")
            !user.active -> error(exchange, 403, "Account is inactive")
            LocalDate.parse(user.expires_at).isBefore(LocalDate.now()) -> error(exchange, 403, "Subscription expired on ${user.expires_at}")
            else -> {
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[token] = user
                send(exchange, mapOf("token" to token, "user" to userInfo(user), "package_name" to user.package_name))
            }
        }
    }

    private fun userInfo(user: User) = mapOf(
        "id" to user.id, "username" to user.username, "display_name" to user.display_name,
        "package_name" to user.package_name, "active" to user.active, "expires_at" to user.expires_at,
        "package_id" to user.package_id
    )

    private fun channelInfo(channel: Channel) = mapOf(
        "id" to channel.id, "name" to channel.name, "logo" to channel.logo, "category" to channel.category, "source" to channel.source
    )

    private fun movies(exchange: HttpExchange, query: Map<String, String>) {
        val perPage = (query["per_page"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val matching = data.movies.filter { movie -> query["category"].let { it == null || movie.category == it } }
        val pages = (matching.size + perPage - 1) / perPage
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val movies = matching.drop((page - 1) * perPage).take(perPage).map { movie ->
            mapOf(
                "id" to movie.id, "key" to movie.key, "name" to movie.name, "poster" to movie.poster,
                "category" to movie.category, "year" to movie.year, "rating" to movie.rating, "genre" to movie.genre,
                "description" to movie.description, "director" to movie.director, "cast" to movie.cast,
                "duration" to movie.duration
            )
        }
        send(exchange, mapOf("movies" to movies, "count" to matching.size, "page" to page, "pages" to pages))
    }

    private fun heartbeat(exchange: HttpExchange, json: JsonObject) {
        val queue = json.get("session_id")?.asString?.let { sessions[it] }
            ?: return send(exchange, mapOf("success" to false, "server_time" to System.currentTimeMillis()))
        val commands = synchronized(queue) { queue.fold(mapOf<String, Any>()) { all, next -> all + next }.also { queue.clear() } }
        send(exchange, mapOf(
            "success" to true, "server_time" to System.currentTimeMillis(), "session_acknowledged" to true,
            "commands" to commands.ifEmpty { null }
        ))
    }

    /**
     * /hls/{key}/master.m3u8: one audio-only variant plus an #EXT-X-MEDIA rendition per language
     * of the movie; /hls/{key}/{variant}.m3u8: a VOD media playlist of 10 s segments over the
     * movie's duration; /hls/{key}/{variant}/{n}.ts: segment n.
     */
    private fun hls(exchange: HttpExchange, parts: List<String>) {
        val movie = data.movies.find { it.key == parts.getOrNull(1) } ?: return error(exchange, 404, "Not found")
        val file = parts.getOrNull(2).orEmpty()
        val segments = movie.duration * 6
        val playlist = "application/vnd.apple.mpegurl"
        when {
            file == "master.m3u8" -> sendBytes(exchange, playlist, buildString {
                append("#EXTM3U\n#EXT-X-VERSION:4\n")
                movie.audio.forEachIndexed { i, lang ->
                    append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"${data.languages[lang] ?: lang}\",LANGUAGE=\"$lang\"")
                    append(",DEFAULT=${if (i == 0) "YES" else "NO"},AUTOSELECT=YES,URI=\"audio-$lang.m3u8\"\n")
                }
                append("#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\"\nmain.m3u8\n")
            }.toByteArray())
            file.endsWith(".m3u8") -> sendBytes(exchange, playlist, buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                for (n in 0 until segments) append("#EXTINF:10.0,\n${file.removeSuffix(".m3u8")}/$n.ts\n")
                append("#EXT-X-ENDLIST\n")
            }.toByteArray())
            else -> {
                val n = parts.getOrNull(3)?.removeSuffix(".ts")?.toIntOrNull()
                if (n == null || n !in 0 until segments) error(exchange, 404, "Not found")
                else sendBytes(exchange, "video/mp2t", MpegTs.audio(n * 10.0, 10.0))
            }
        }
    }

    /**
     * A live channel: a chunked MPEG-TS body with no length that goes on in real time (a few
     * seconds ahead) until the player hangs up, the server stops, or an hour has gone out.
     */
    private fun live(exchange: HttpExchange) {
        exchange.responseHeaders.add("Content-Type", "video/mp2t")
        exchange.sendResponseHeaders(200, 0)
        val counters = IntArray(0x2000)
        val started = System.currentTimeMillis()
        var second = 0
        try {
            while (second < 3600) {
                exchange.responseBody.write(MpegTs.audio(second.toDouble(), 1.0, counters))
                exchange.responseBody.flush()
                second++
                Thread.sleep((started + (second - 3) * 1000L - System.currentTimeMillis()).coerceAtLeast(0))
            }
        } catch (e: java.io.IOException) {
            // the player went away
        }
    }

    /** A small PNG: one solid rectangle whose colour follows the name, on a dark ground. */
    private fun placeholder(name: String, poster: Boolean): ByteArray {
        val (width, height) = if (poster) 120 to 180 else 128 to 128
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val colour = 0x404040 or (name.hashCode() and 0xBFBFBF)
        for (x in 0 until width) for (y in 0 until height) {
            val inside = x in 12 until width - 12 && y in 12 until height - 12
            image.setRGB(x, y, if (inside) colour else 0x1A1D23)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, body: Any, status: Int = 200) =
        sendBytes(exchange, "application/json", gson.toJson(body).toByteArray(), status)

    private fun error(exchange: HttpExchange, status: Int, message: String) = send(exchange, mapOf("error" to message), status)

    private fun sendBytes(exchange: HttpExchange, type: String, bytes: ByteArray, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/**
 * MPEG transport stream writer: a PAT, a PMT with one AAC (ADTS) stream, and PES packets of
 * short AAC-LC frames (44.1 kHz stereo) with their presentation times.
 */
object MpegTs {
    private const val PMT_PID = 0x1000
    private const val AUDIO_PID = 0x100
    private const val SAMPLE_RATE = 44100
    private const val FRAMES_PER_PES = 20

    /** [seconds] of audio from [startSeconds]; a stream that goes on passes the same [counters] to each part. */
    fun audio(startSeconds: Double, seconds: Double, counters: IntArray = IntArray(0x2000)): ByteArray {
        val out = ByteArrayOutputStream()
        packets(out, counters, 0, section(0x00, byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())))
        packets(out, counters, PMT_PID, section(0x02, byteArrayOf(
            (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0,
            0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0
        )))
        val frames = (seconds * SAMPLE_RATE / 1024).toInt()
        var frame = 0
        while (frame < frames) {
            val count = minOf(FRAMES_PER_PES, frames - frame)
            val pts = ((startSeconds + frame * 1024.0 / SAMPLE_RATE) * 90000).toLong() + 90000
            val payload = ByteArrayOutputStream().apply { repeat(count) { write(adtsFrame()) } }.toByteArray()
            val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), ((payload.size + 8) shr 8).toByte(), (payload.size + 8).toByte(),
                0x80.toByte(), 0x80.toByte(), 5,
                (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
                (((pts shr 14) and 0xFE) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte())
            packets(out, counters, AUDIO_PID, header + payload)
            frame += count
        }
        return out.toByteArray()
    }

    /** An ADTS header (AAC-LC, 44.1 kHz, stereo) before a short raw block. */
    private fun adtsFrame(): ByteArray {
        val raw = byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte())
        val length = raw.size + 7
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), (0x40 or (4 shl 2)).toByte(), (0x80 or (length shr 11)).toByte(),
            (length shr 3).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()) + raw
    }

    /** A PSI section with table id [tableId], id 1 and [body], after its pointer field and ending in its CRC-32. */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = body.size + 5 + 4
        val section = byteArrayOf(tableId.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(), 0, 1, 0xC1.toByte(), 0, 0) + body
        val crc = crc32(section)
        return byteArrayOf(0) + section + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private fun crc32(bytes: ByteArray): Int {
        var crc = -1
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    /** Splits [payload] into 188-byte packets on [pid], padding the last one with adaptation stuffing. */
    private fun packets(out: ByteArrayOutputStream, counters: IntArray, pid: Int, payload: ByteArray) {
        var offset = 0
        while (offset < payload.size) {
            val chunk = minOf(184, payload.size - offset)
            val start = if (offset == 0) 0x40 else 0
            val stuffing = 184 - chunk
            out.write(0x47)
            out.write(start or (pid shr 8))
            out.write(pid and 0xFF)
            out.write((if (stuffing > 0) 0x30 else 0x10) or (counters[pid]++ and 0x0F))
            if (stuffing > 0) {
                out.write(stuffing - 1)
                if (stuffing > 1) {
                    out.write(0)
                    repeat(stuffing - 2) { out.write(0xFF) }
                }
            }
            out.write(payload, offset, chunk)
            offset += chunk
        }
    }
}
