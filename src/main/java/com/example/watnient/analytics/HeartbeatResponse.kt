/*
 * Heartbeat reply. Every field except success may be null.
 */
package com.example.watnient.analytics

data class HeartbeatResponse(
    val success: Boolean,
    val server_time: Long?,
    val session_acknowledged: Boolean?,
    val commands: HeartbeatCommands?
)
