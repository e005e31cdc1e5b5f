/*
 * Wraps the list of movie category names in one response object.
 */
package com.example.watnient.models

data class MovieCategoriesResponse(
    val categories: List<String>
)
