/*
 * Optional instructions a server heartbeat reply may carry. Any field may be null.
 */
package com.example.watnient.analytics

data class HeartbeatCommands(
    val show_message: String?,
    val stop_playback: Boolean?,
    val force_quality: String?
)
