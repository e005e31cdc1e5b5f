/*
 * Gives a movie's stream URL, with type defaulting to "hls" and local to false.
 */
package com.example.watnient.models

data class MovieStreamResponse(
    val url: String,
    val type: String = "hls",
    val local: Boolean = false
)
