/*
 * One page of movies with paging counts; the next and previous flags are derived from page and
 * pages.
 */
package com.example.watnient.models

data class MoviesResponse(
    val movies: List<Movie>,
    val count: Int = 0,
    val page: Int = 1,
    val pages: Int = 0
) {
    val hasNext: Boolean get() = page < pages
    val hasPrev: Boolean get() = page > 1
}
