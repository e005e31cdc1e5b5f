package com.example.watnient.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/**
 * Handles caching of content data in SharedPreferences
 * Default TTL: 4 hours, with manual refresh capability
 */
class CacheManager(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val CACHE_PREFS = "intv_cache"
        private val CACHE_TTL_MS = TimeUnit.HOURS.toMillis(4) // 4 hours default TTL
    }
    
    /**
     * Cache data with timestamp and TTL
     * @param key Cache key
     * @param data Data to cache (stored inside a JSON entry)
     * @param ttl Time to live in milliseconds (defaults to CACHE_TTL_MS)
     */
    fun saveCache(key: String, data: String, ttl: Long = CACHE_TTL_MS) {
        val entry = CacheEntry(data, System.currentTimeMillis(), ttl)
        val entryJson = gson.toJson(entry)
        prefs.edit().putString(key, entryJson).apply()
    }
    
    /**
     * Get cached data if still valid (within TTL)
     * @param key Cache key
     * @return Cached data or null if expired/missing
     */
    fun getCache(key: String): String? {
     val entryJson = prefs.getString(key, null) ?: return null
     return try {
            // A missing data field is not checked here, so getCache can return whatever fromJson
            // left in it.
            val entry = gson.fromJson(entryJson, CacheEntry::class.java)
            if (isCacheEntryValid(entry)) {
                entry.data
            } else {
                // Cache expired, remove it
                clearCache(key)
                null
            }
     } catch (e: Exception) {
         // Invalid cache entry
            clearCache(key)
      null
        }
    }
    
    /**
     * Check if cache exists and is valid
     */
    fun isCacheValid(key: String): Boolean {
        val entryJson = prefs.getString(key, null) ?: return false
        // Unlike getCache, this check never removes a bad or expired entry.
        return try {
        val entry = gson.fromJson(entryJson, CacheEntry::class.java)
            isCacheEntryValid(entry)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Check if a cache entry is still valid (not expired)
     */
    private fun isCacheEntryValid(entry: CacheEntry): Boolean {
        val currentTime = System.currentTimeMillis()
        // Expired once now reaches timestamp + ttl_ms; e.g. saved at 1000 with a TTL of 14400000
        // (4 h), valid only while now < 14401000.
        val expiryTime = entry.timestamp + entry.ttl_ms
   return currentTime < expiryTime
    }
    
    /**
     * Clear specific cache entry
     */
    fun clearCache(key: String) {
        prefs.edit().remove(key).apply()
    }
    
    /**
     * Clear all cached data
     */
    fun clearAllCaches() {
        // Clears every key in this preferences file, not only keys built by the helpers below.
        prefs.edit().clear().apply()
    }
    
    /**
  * Get cache key for categories
     */
    fun getCategoryKey(type: String): String {
        return "categories_$type"
    }
    
    /**
     * Get cache key for content list
     */
    fun getContentKey(type: String, categoryId: String?): String {
        // A null categoryId maps to the "all" suffix, so a category whose id is literally "all"
        // shares that key.
        return if (categoryId != null) {
            "content_${type}_$categoryId"
 } else {
     "content_${type}_all"
    }
    }
    
    /**
    * Cache entry with metadata
     */
    private data class CacheEntry(
  val data: String,
        val timestamp: Long,
        val ttl_ms: Long
    )
}
