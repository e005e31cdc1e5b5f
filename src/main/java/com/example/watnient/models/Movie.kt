/*
 * Describes a movie by its numeric id, string key and name. Every other field is nullable and
 * defaults to null when absent.
 */
package com.example.watnient.models

data class Movie(
    val id: Int,
    val key: String,
    val name: String,
    val poster: String? = null,
    val category: String? = null,
    val year: String? = null,
    val rating: Double? = null,
    val genre: String? = null,
    val description: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val duration: Int? = null
)
