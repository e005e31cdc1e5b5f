package com.example.watnient.analytics

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.watnient.api.WatniApiService
import com.example.watnient.config.WatniServerConfig
import com.google.gson.Gson
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/**
 * Playback heartbeat: opens an analytics session on the server when a stream starts and reports
 * while it plays; each heartbeat's reply may carry commands for the player.
 *
 * Each call suspends until the server answers and resumes on the main thread. A failure is logged
 * and gives null: analytics never stops playback.
 */
class PlaybackAnalytics(private val token: String?) {

    companion object {
        /** Time between two heartbeats while playing */
        const val HEARTBEAT_INTERVAL_MS = 30_000L

        /** The video height that a force_quality value allows: "720p" -> 720, "auto" -> no limit. */
        fun maxVideoHeight(quality: String): Int = quality.removeSuffix("p").toIntOrNull() ?: Int.MAX_VALUE
    }

    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    suspend fun startSession(title: String, streamUrl: String, contentType: String): StartResponse? =
        post("/api/analytics/start", mapOf("title" to title, "stream_url" to streamUrl, "content_type" to contentType))
            ?.let { gson.fromJson(it, StartResponse::class.java) }

    suspend fun sendHeartbeat(sessionId: String, positionMs: Long, isPlaying: Boolean): HeartbeatResponse? =
        post("/api/analytics/heartbeat", mapOf("session_id" to sessionId, "position_ms" to positionMs, "is_playing" to isPlaying))
            ?.let { gson.fromJson(it, HeartbeatResponse::class.java) }

    private suspend fun post(path: String, body: Map<String, Any>): String? = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(WatniServerConfig.getHeartbeatBaseUrl() + path)
            .post(gson.toJson(body).toRequestBody(WatniApiService.JSON))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        val call = WatniApiService.client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("PlaybackAnalytics", "Analytics request failed: ${e.message}")
                mainHandler.post { if (continuation.isActive) continuation.resume(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { if (it.isSuccessful) it.body?.string() else null }
                mainHandler.post { if (continuation.isActive) continuation.resume(text) }
            }
        })
    }
}
