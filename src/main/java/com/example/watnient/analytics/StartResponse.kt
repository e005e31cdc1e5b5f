/*
 * Holds the session identifier returned when a playback session starts.
 */
package com.example.watnient.analytics

data class StartResponse(val session_id: String)
