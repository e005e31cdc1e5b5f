/*
 * Holds one channel's id and name, with other fields defaulting empty.
 */
package com.example.watnient.models

data class Channel(
    val id: String,
    val name: String,
    val logo: String = "",
    val category: String = "",
    val source: String = ""
)
