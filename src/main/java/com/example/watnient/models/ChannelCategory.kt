/*
 * Pairs a channel category name with its count, which defaults to zero.
 */
package com.example.watnient.models

data class ChannelCategory(
    val name: String,
    val channelCount: Int = 0
)
