/*
 * Supplies the server address, network timeouts and URL builders, and keeps login state in one
 * private SharedPreferences file. saveAuthToken writes the token, user names, package name and an
 * optional password, and the getters read them back with null or empty defaults. clearAuth drops
 * the token, package name and password but keeps the username and display name, while clearAll
 * wipes the whole file. BASE_URL is read again on each access, so the system property takes effect
 * whenever it is set.
 */
package com.example.watnient.config

import android.content.Context
import android.content.SharedPreferences

/**
 * Watni Server Configuration
 *
 * Central configuration for server URLs, timeouts and persisted auth state.
 */
object WatniServerConfig {

    /** Server base URL (no trailing slash); the JVM system property watni.server.url overrides it */
    val BASE_URL: String get() = System.getProperty("watni.server.url", "http://203.0.113.30")

    /** Authentication enabled — always true in this build */
    const val AUTH_ENABLED = true

    /** Network timeouts in milliseconds */
    const val CONNECT_TIMEOUT = 10_000L
    const val READ_TIMEOUT    = 30_000L

    /** SharedPreferences keys for persisting auth state */
    private const val PREFS_NAME     = "intv_auth"
    private const val KEY_TOKEN      = "auth_token"
    private const val KEY_USERNAME   = "username"
    private const val KEY_PASSWORD   = "password"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_PACKAGE_NAME = "package_name"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Auth helpers ──────────────────────────────────────────────────────────

    fun saveAuthToken(
        context: Context,
        token: String,
        username: String,
        displayName: String,
        packageName: String,
        password: String? = null
    ) {
        // The first apply is Kotlin's scope function and writes the password only when it is
        // non-null, so a null leaves any stored password in place. The final apply commits the
        // edit to storage asynchronously.
        getPrefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_PACKAGE_NAME, packageName)
            .apply { password?.let { putString(KEY_PASSWORD, it) } }
            .apply()
    }

    /**
     * Returns null when no token is stored, for example after clearAuth or clearAll.
     */
    fun getAuthToken(context: Context): String? =
        getPrefs(context).getString(KEY_TOKEN, null)

    /**
     * A missing value comes back as an empty string rather than null.
     */
    fun getSavedUsername(context: Context): String =
        getPrefs(context).getString(KEY_USERNAME, "") ?: ""

    fun getSavedDisplayName(context: Context): String =
        getPrefs(context).getString(KEY_DISPLAY_NAME, "") ?: ""

    fun getSavedPassword(context: Context): String =
        getPrefs(context).getString(KEY_PASSWORD, "") ?: ""

    fun clearAuth(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_PACKAGE_NAME)
            .remove(KEY_PASSWORD)
            // username and display name are kept
            .apply()
    }

    fun clearAll(context: Context) {
        getPrefs(context).edit().clear().apply()
    }

    // ── URL helpers ───────────────────────────────────────────────────────────

    /** Get base URL */
    fun getBaseUrl(): String = BASE_URL

    /**
     * For example, channel "abc" gives BASE_URL followed by "/stream-ts/abc".
     */
    fun getChannelStreamUrl(channelId: String): String =
        "$BASE_URL/stream-ts/$channelId"

    fun getFullUrl(relativePath: String): String {
        // Absolute http or https URLs pass through unchanged. Any other path is appended directly,
        // so it needs a leading slash: "/img/a.png" becomes BASE_URL plus "/img/a.png".
        return if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            relativePath
        } else {
            "$BASE_URL$relativePath"
        }
    }

    /**
     * Returns the same value as getBaseUrl.
     */
    fun getHeartbeatBaseUrl(): String = BASE_URL
}
