/*
 * Wraps the list of channel category names in one response object.
 */
package com.example.watnient.models

data class ChannelCategoriesResponse(
    val categories: List<String>
)
