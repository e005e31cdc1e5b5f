/*
 * Builds a three-panel movie browser: a category list on the left, a four-column poster grid in
 * the centre and a preview of the selected movie on the right. MoviesScreen owns all state and
 * talks to WatniApiService through callbacks. Categories and the first page of 50 movies load on
 * first composition, picking a category reloads page 1, and scrolling near the end of the grid
 * appends the next page. Answers for a category the user has since left are dropped by comparing
 * the category captured at request time with the current one. Playing is two-step: playMovie asks
 * for a stream URL, and an effect keyed on that URL passes movie and URL to onMovieClick.
 */
package com.example.watnient.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.watnient.api.WatniApiService
import com.example.watnient.models.Movie
import com.example.watnient.ui.components.UltraFocusBox
import com.example.watnient.ui.theme.HomeColors

/**
 * onMovieClick receives the movie id, name, stream URL and the fixed type "movie". onBack is
 * reached only through the top-bar back button, because the BackHandler below is disabled.
 */
@Composable
fun MoviesScreen(
    onMovieClick: (Int, String, String, String) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one service instance across recompositions; a new one is built only when the
    // screen leaves and re-enters composition.
    val apiService = remember { WatniApiService(context) }

    // State
    var movieCategories by remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds every page loaded so far for the current category: a page-1 answer replaces the list,
    // and later pages are appended to it.
    var movies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    // null means all movies. It keys the category effect below, so every change to a different
    // value starts a fresh page-1 request; assigning the value it already holds does not restart
    // the effect.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // Drives the preview panel and the highlighted tile. It is set to the first movie of each
    // accepted page-1 answer that is not empty and is left unchanged otherwise, so an empty answer
    // keeps the previous choice.
    var selectedMovie by remember { mutableStateOf<Movie?>(null) }
    var isLoadingCategories by remember { mutableStateOf(true) }
    var isLoadingMovies by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // currentPage, totalPages and totalCount mirror the last accepted answer. Paging continues
    // while currentPage < totalPages, e.g. page 2 of 3 still allows one more request.
    var currentPage by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(0) }
    var totalCount by remember { mutableIntStateOf(0) }

    // Load categories on first composition
    LaunchedEffect(Unit) {
        // A failure only ends the spinner and leaves movieCategories empty, so the panel then
        // offers just All Movies.
        apiService.getMovieCategories { result ->
            result.onSuccess { categories ->
                movieCategories = categories
                isLoadingCategories = false
            }
            result.onFailure {
                isLoadingCategories = false
            }
        }

        // Load all movies initially
        isLoadingMovies = true
        // On first composition the category effect below also runs with a null category and
        // requests the same page 1, so both callbacks are accepted and whichever arrives last sets
        // the list.
        apiService.getMovies(1, 50) { result ->
            // A category picked meanwhile has its own request; this answer no longer applies.
            if (selectedCategory != null) return@getMovies
            result.onSuccess { response ->
                movies = response.movies
                totalPages = response.pages
                totalCount = response.count
                currentPage = 1
                if (response.movies.isNotEmpty()) {
                    selectedMovie = response.movies.first()
                }
            }
            // Also cleared on failure, but only when the answer was not dropped; after a drop, the
            // newer request's callback clears it.
            isLoadingMovies = false
        }
    }

    // Handle category change
    LaunchedEffect(selectedCategory) {
        // This swaps the grid for a spinner, which removes the grid together with its remembered
        // scroll state, so the new list starts at the top.
        isLoadingMovies = true
        // Reset at once so the page label and the paging guard stop using the old category's
        // position while the answer is pending.
        currentPage = 1
        // Captured so the callback can tell whether the user has moved to another category before
        // the answer came back.
        val category = selectedCategory
        apiService.getMovies(1, 50, category) { result ->
            // An answer for a category the user has already left is dropped.
            if (category != selectedCategory) return@getMovies
            result.onSuccess { response ->
                movies = response.movies
                totalPages = response.pages
                totalCount = response.count
                currentPage = 1
                if (response.movies.isNotEmpty()) {
                    selectedMovie = response.movies.first()
                }
            }
            isLoadingMovies = false
        }
    }

    // Pending movie play state
    var pendingMovie by remember { mutableStateOf<Movie?>(null) }
    var pendingStreamUrl by remember { mutableStateOf<String?>(null) }

    // Navigate to player when stream URL is ready
    LaunchedEffect(pendingStreamUrl) {
        // Both values are read together. The effect also runs when the key changes back to null
        // below, and the null check turns that run into a no-op.
        val url = pendingStreamUrl
        val movie = pendingMovie
        if (url != null && movie != null) {
            // An empty URL is treated as having no stream: nothing navigates, but the pending pair
            // is still cleared.
            if (url.isNotEmpty()) {
                onMovieClick(movie.id, movie.name, url, "movie")
            }
            // Clearing both means a later attempt that returns the same URL changes the key again
            // and re-runs this effect.
            pendingMovie = null
            pendingStreamUrl = null
        }
    }

    // Load more movies
    fun loadMoreMovies() {
        // Prevents overlapping page loads and requests past the last page, e.g. with currentPage 3
        // and totalPages 3 nothing is requested.
        if (!isLoadingMore && currentPage < totalPages) {
            isLoadingMore = true
            val nextPage = currentPage + 1
            val category = selectedCategory
            // Uses the same page size of 50 as page 1, so after page 2 is appended the list holds
            // up to 100 movies.
            apiService.getMovies(nextPage, 50, category) { result ->
                // A page of a category the user has left is not appended to the new one.
                result.onSuccess { response ->
                    if (category != selectedCategory) return@onSuccess
                    // totalCount is not refreshed here; it keeps the figure from the last page-1
                    // answer.
                    movies = movies + response.movies
                    currentPage = nextPage
                    totalPages = response.pages
                }
                // Reset for every answer, including failures and dropped pages, so the next
                // threshold crossing can request the page again.
                isLoadingMore = false
            }
        }
    }

    // Request the stream URL; navigation happens once it arrives
    fun playMovie(movie: Movie) {
        // Set before the request so the effect keyed on pendingStreamUrl can pair the arriving URL
        // with this movie. A second call before the first answer overwrites it, and the first
        // answer is then dropped, so only the movie requested last is played.
        pendingMovie = movie
        apiService.getMovieStreamUrl(movie.key) { result ->
            if (pendingMovie != movie) return@getMovieStreamUrl
            result.onSuccess { url ->
                pendingStreamUrl = url
            }
            result.onFailure {
                // Only the movie is cleared on failure; pendingStreamUrl stays null, so the effect
                // never fires for this attempt. The user is told why nothing plays.
                pendingMovie = null
                // Falls back to a fixed text when the failure carries no message.
                Toast.makeText(context, it.message ?: "Could not start the movie", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Back handler kept disabled
    BackHandler(enabled = false) { onBack() }

    // A top bar sits above a row whose weights split the width 20/50/30 between categories, grid
    // and preview.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(HomeColors.backgroundDark)
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = HomeColors.focusGold)
            }
            Text(
                "Movies",
                color = HomeColors.focusGold,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.width(16.dp))
            // Shows totalCount from the last accepted page-1 answer, so it reads "0 movies" until
            // one arrives.
            Text(
                "$totalCount movies",
                color = HomeColors.textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // Pushes the page label to the right edge of the bar.
            Spacer(Modifier.weight(1f))
            // Hidden for a single page or none, e.g. before the first answer while totalPages is
            // still 0.
            if (totalPages > 1) {
                Text(
                    "Page $currentPage / $totalPages",
                    color = HomeColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Main content
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left Panel - Categories
            Column(
                modifier = Modifier
                    .weight(0.2f)
                    .fillMaxHeight()
                    .background(HomeColors.backgroundDark)
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Categories",
                    color = HomeColors.focusGold,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(bottom = 8.dp)
                )

                // All Movies maps to a null category. It is drawn outside the lazy list, so it
                // stays available while categories load or after their request fails.
                MovieCategoryItem("All Movies", selectedCategory == null) {
                    selectedCategory = null
                }
                Spacer(Modifier.height(4.dp))

                if (isLoadingCategories) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterHorizontally),
                        color = HomeColors.focusGold
                    )
                } else {
                    val categoryListState = rememberLazyListState()
                    LazyColumn(
                        state = categoryListState,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Selection is matched by name, so two categories with the same name would
                        // both show as selected.
                        items(movieCategories) { category ->
                            MovieCategoryItem(category, selectedCategory == category) {
                                selectedCategory = category
                            }
                        }
                    }
                }
            }

            // Center Panel - Movie Grid
            Column(
                modifier = Modifier
                    .weight(0.5f)
                    .fillMaxHeight()
                    .padding(horizontal = 8.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // During a page-1 load the whole grid gives way to a spinner; later pages instead
                // show a spinner as a grid item.
                if (isLoadingMovies) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = HomeColors.focusGold)
                    }
                } else {
                    val gridState = rememberLazyGridState()

                    // Load more when scrolling near end
                    val shouldLoadMore by remember {
                        // Recomputes only when the visible items or movies change. With 50 movies,
                        // once index 42 is visible, 42 >= 50 - 8 gives true; with an empty list it
                        // is true at once.
                        derivedStateOf {
                            val lastVisibleItem = gridState.layoutInfo.visibleItemsInfo.lastOrNull()
                            val lastIndex = lastVisibleItem?.index ?: 0
                            lastIndex >= movies.size - 8
                        }
                    }

                    // Runs only when shouldLoadMore changes value, so each crossing of the
                    // threshold asks for at most one page. The checks repeat loadMoreMovies' own
                    // guard.
                    LaunchedEffect(shouldLoadMore) {
                        if (shouldLoadMore && !isLoadingMore && currentPage < totalPages) {
                            loadMoreMovies()
                        }
                    }

                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One click selects the tile for the preview, and a second click within
                        // 500 ms plays it; see MovieItem.
                        items(movies) { movie ->
                            MovieItem(
                                movie = movie,
                                posterUrl = apiService.getPosterUrl(movie.poster),
                                isSelected = movie == selectedMovie,
                                onClick = { selectedMovie = movie },
                                onDoubleClick = { playMovie(movie) }
                            )
                        }

                        // Loading indicator at the end
                        if (isLoadingMore) {
                            // Added as an ordinary grid item, so it takes one of the four cells in
                            // the last row rather than a full row.
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(32.dp),
                                        color = HomeColors.focusGold,
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Right Panel - Movie Preview
            Column(
                modifier = Modifier
                    .weight(0.3f)
                    .fillMaxHeight()
                    .background(HomeColors.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Stays empty until an accepted page-1 answer contains at least one movie. Watch
                // uses the same playMovie path as a double click.
                selectedMovie?.let { movie ->
                    MoviePreview(
                        movie = movie,
                        posterUrl = apiService.getPosterUrl(movie.poster),
                        onWatch = { playMovie(movie) }
                    )
                }
            }
        }
    }
}

/**
 * Sharing one interactionSource between focusable and clickable lets focus drive the colours, and
 * indication null turns off the click ripple.
 */
@Composable
private fun MovieCategoryItem(
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Focus is checked first, so a focused row that is also selected shows the
                    // gold focus fill with textOnFocus text.
                    isFocused -> HomeColors.focusGold
                    isSelected -> HomeColors.surface
                    else -> Color.Transparent
                }
            )
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(8.dp)
    ) {
        Text(
            text = name,
            color = when {
                isFocused -> HomeColors.textOnFocus
                isSelected -> HomeColors.focusGold
                else -> HomeColors.textPrimary
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Double-click detection is local to each tile. lastClickTime starts at 0, so the first click on a
 * tile always counts as a single click.
 */
@Composable
private fun MovieItem(
    movie: Movie,
    posterUrl: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit
) {
    var lastClickTime by remember { mutableLongStateOf(0L) }

    // An aspect ratio of 0.67 makes each tile about two thirds as wide as it is tall.
    UltraFocusBox(
        modifier = Modifier.aspectRatio(0.67f),
        shape = RoundedCornerShape(8.dp),
        onClick = {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime < 500) {
                // Clicks at 1000 and 1300 ms differ by 300 < 500, so the second click plays; the
                // first has already selected the tile through onClick. A third click at 1600 also
                // plays, because the time is updated on every click.
                onDoubleClick()
            } else {
                onClick()
            }
            lastClickTime = currentTime
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Crop fills the tile and cuts off any poster edges that do not match its shape.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(posterUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = movie.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Rating badge (top right)
            movie.rating?.let { rating ->
                if (rating > 0) {
                    // The badge appears only for a positive rating; a null or zero rating hides
                    // it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .background(
                                HomeColors.focusGold.copy(alpha = 0.9f),
                                RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Rounds to one decimal in the default locale, e.g. 8.46 shows as 8.5, and
                        // some locales print a comma instead of a point.
                        Text(
                            String.format("%.1f", rating),
                            color = Color.Black,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // A dark strip across the poster's bottom keeps the title readable over any image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(4.dp)
            ) {
                Text(
                    text = movie.name,
                    color = HomeColors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Each optional field is shown only when non-null, so the column is shorter for sparse entries.
 * The weighted spacer keeps the Watch button at the bottom either way.
 */
@Composable
private fun MoviePreview(
    movie: Movie,
    posterUrl: String,
    onWatch: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(posterUrl)
                .crossfade(true)
                .build(),
            contentDescription = movie.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = movie.name,
            color = HomeColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        movie.year?.let { year ->
            Text(
                year,
                color = HomeColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Follows the same positive-rating rule and one-decimal format as the grid badge.
        movie.rating?.let { rating ->
            if (rating > 0) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        Icons.Default.Star,
                        "Rating",
                        modifier = Modifier.size(16.dp),
                        tint = HomeColors.focusGold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        String.format("%.1f", rating),
                        color = HomeColors.focusGold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        movie.genre?.let { genre ->
            Spacer(Modifier.height(4.dp))
            Text(
                genre,
                color = HomeColors.accentPurple,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // duration is printed as given, followed by a minutes suffix.
        movie.duration?.let { duration ->
            Text(
                "$duration min",
                color = HomeColors.textMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        movie.description?.let { desc ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = desc,
                color = HomeColors.textMuted,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.weight(1f))

        // Calls onWatch, which in MoviesScreen is playMovie, so navigation happens only once a
        // stream URL arrives.
        UltraFocusBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(12.dp),
            onClick = onWatch
        ) {
            Text(
                "Watch Movie",
                modifier = Modifier.fillMaxSize().padding(16.dp),
                color = HomeColors.textOnFocus,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
