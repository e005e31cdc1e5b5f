package com.example.watnient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.models.Channel
import com.example.watnient.models.LoginResponse
import com.example.watnient.models.MovieCategoriesResponse
import com.example.watnient.models.MovieStreamResponse
import com.example.watnient.models.MoviesResponse
import com.example.watnient.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Client for the IPTV server's REST API.
 *
 * Requests run on OkHttp's threads; every callback is delivered on the main thread. The token
 * saved by [login] goes with every signed-in request. Movie categories and the channel list are
 * kept in [CacheManager] for its TTL.
 */
class WatniApiService(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()
    private val cacheManager = CacheManager(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        internal val JSON = "application/json; charset=utf-8".toMediaType()

        /** The app's one HTTP client, with WatniServerConfig's timeouts; analytics uses it too. */
        internal val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(WatniServerConfig.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(WatniServerConfig.READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    fun isLoggedIn(): Boolean = !WatniServerConfig.getAuthToken(appContext).isNullOrEmpty()

    /** Succeeds when the server still accepts the stored token. */
    fun validateToken(callback: (Result<Unit>) -> Unit) {
        execute(request("/api/auth/validate"), callback) { }
    }

    /**
     * Signs in and saves the token, username, display name and package name; the password is
     * saved too when [remember] is set, so a later start can sign in again by itself.
     */
    fun login(username: String, password: String, remember: Boolean, callback: (Result<LoginResponse>) -> Unit) {
        val body = gson.toJson(mapOf("username" to username, "password" to password))
        execute(request("/api/auth/login", body), callback) { json ->
            val response = gson.fromJson(json, LoginResponse::class.java)
            WatniServerConfig.saveAuthToken(
                appContext,
                token = response.token,
                username = response.user.username.ifEmpty { username },
                displayName = response.user.display_name,
                packageName = response.package_name.ifEmpty { response.user.package_name },
                password = if (remember) password else null
            )
            response
        }
    }

    /** Logs out on the server, then clears the auth and the content cache whatever it answered. */
    fun logout(callback: () -> Unit) {
        execute(request("/api/auth/logout", "{}"), { _: Result<Unit> ->
            WatniServerConfig.clearAuth(appContext)
            cacheManager.clearAllCaches()
            callback()
        }) { }
    }

    /** Whether the server offers free channels without sign-in. */
    fun getPublicSettings(callback: (Result<Boolean>) -> Unit) {
        execute(request("/api/public/settings"), callback) { json ->
            gson.fromJson(json, JsonObject::class.java).get("free_channels_enabled")?.asBoolean ?: false
        }
    }

    // ── Content ───────────────────────────────────────────────────────────────

    fun getAllChannels(callback: (Result<List<Channel>>) -> Unit) {
        cached(cacheManager.getContentKey("channels", null), object : TypeToken<List<Channel>>() {}.type, callback) {
            execute(request("/api/channels"), it) { json -> json }
        }
    }

    /** The channels that the server offers without sign-in; refused while free mode is off. */
    fun getFreeChannels(callback: (Result<List<Channel>>) -> Unit) {
        execute(request("/api/public/channels"), callback) { json ->
            gson.fromJson<List<Channel>>(json, object : TypeToken<List<Channel>>() {}.type)
        }
    }

    fun getMovies(page: Int, pageSize: Int, category: String? = null, callback: (Result<MoviesResponse>) -> Unit) {
        val url = WatniServerConfig.getFullUrl("/api/movies").toHttpUrl().newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("per_page", pageSize.toString())
            .apply { category?.let { addQueryParameter("category", it) } }
            .build()
        execute(authorized(Request.Builder().url(url)).build(), callback) { json ->
            gson.fromJson(json, MoviesResponse::class.java)
        }
    }

    fun getMovieCategories(callback: (Result<List<String>>) -> Unit) {
        cached(cacheManager.getCategoryKey("movies"), object : TypeToken<List<String>>() {}.type, callback) {
            execute(request("/api/movies/categories"), it) { json ->
                gson.toJson(gson.fromJson(json, MovieCategoriesResponse::class.java).categories)
            }
        }
    }

    /** The movie's stream URL, made absolute. */
    fun getMovieStreamUrl(movieKey: String, callback: (Result<String>) -> Unit) {
        execute(request("/api/movies/$movieKey/stream"), callback) { json ->
            WatniServerConfig.getFullUrl(gson.fromJson(json, MovieStreamResponse::class.java).url)
        }
    }

    fun getLogoUrl(logo: String): String = WatniServerConfig.getFullUrl(logo)

    fun getPosterUrl(poster: String?): String = poster?.let { WatniServerConfig.getFullUrl(it) } ?: ""

    fun getChannelStreamUrl(channelId: String): String = WatniServerConfig.getChannelStreamUrl(channelId)

    // ── Plumbing ──────────────────────────────────────────────────────────────

    /**
     * Serves a fresh cache entry without a request; otherwise [fetch] gets the JSON, which is
     * cached on success.
     */
    private fun <T> cached(key: String, type: Type, callback: (Result<T>) -> Unit, fetch: ((Result<String>) -> Unit) -> Unit) {
        cacheManager.getCache(key)?.let { json ->
            mainHandler.post { callback(Result.success(gson.fromJson(json, type))) }
            return
        }
        fetch { result ->
            result.onSuccess { cacheManager.saveCache(key, it) }
            callback(result.map { gson.fromJson<T>(it, type) })
        }
    }

    private fun authorized(builder: Request.Builder): Request.Builder {
        WatniServerConfig.getAuthToken(appContext)?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    /** A GET, or a POST when [jsonBody] is given, to [path] under the server's base URL. */
    private fun request(path: String, jsonBody: String? = null): Request {
        val builder = authorized(Request.Builder().url(WatniServerConfig.getFullUrl(path)))
        jsonBody?.let { builder.post(it.toRequestBody(JSON)) }
        return builder.build()
    }

    /**
     * Runs [request]; a 2xx body goes through [parse], anything else becomes a failure carrying
     * the server's "error" text when it sent one.
     */
    private fun <T> execute(request: Request, callback: (Result<T>) -> Unit, parse: (String) -> T) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = response.use {
                    val body = it.body?.string().orEmpty()
                    if (it.isSuccessful) {
                        runCatching { parse(body) }
                    } else {
                        val message = runCatching {
                            gson.fromJson(body, JsonObject::class.java).get("error").asString
                        }.getOrNull()
                        Result.failure(IOException(message ?: "HTTP ${it.code}"))
                    }
                }
                mainHandler.post { callback(result) }
            }
        })
    }
}
