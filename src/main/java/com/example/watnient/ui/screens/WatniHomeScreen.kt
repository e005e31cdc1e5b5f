/*
 * Builds the home screen shown after sign-in, with two large focusable cards that open Live TV or
 * Movies and an optional logout bar along the top. On first composition it starts two API
 * requests: one for every channel, whose list size becomes the Live TV count, and one for a
 * single-item page of movies, whose reported total becomes the Movies count. These counts and a
 * loading flag are Compose state, so each callback that writes them recomposes the cards and the
 * footer. Sizes and padding come from HomeDimensions for the current LocalViewMode, and
 * QuickAccessCard wraps QuickAccessGlassCard, which tells the card content whether it has focus.
 */
package com.example.watnient.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.watnient.api.WatniApiService
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.ui.components.QuickAccessGlassCard
import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.ui.theme.HomeDimensions
import com.example.watnient.ui.theme.LocalViewMode
import com.example.watnient.ui.theme.ViewMode

/**
 * Home screen with navigation cards for Live TV and Movies.
 * Adapts UI scale based on LocalViewMode.
 */
@Composable
fun WatniHomeScreen(
    onLiveTVClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onLogout: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // Remembered so that one service instance survives recompositions instead of being rebuilt on
    // every pass.
    val apiService = remember { WatniApiService(context) }

    // Both counts start at 0, so the cards read "0 Channels" and "0+ Movies" until their requests
    // succeed; a failed request leaves its count at 0.
    var liveChannelCount by remember { mutableIntStateOf(0) }
    var movieCount by remember { mutableIntStateOf(0) }
    // Only the movie request clears this flag, so the spinner does not wait for the channel
    // request.
    var isLoading by remember { mutableStateOf(true) }

    // The constant Unit key means the requests start once when the screen enters composition and
    // are not repeated on recomposition.
    LaunchedEffect(Unit) {
        // Fetch channel count
        apiService.getAllChannels { result ->
            result.onSuccess { channels -> liveChannelCount = channels.size }
        }

        // Fetch movies count (just need total)
        apiService.getMovies(page = 1, pageSize = 1) { result ->
            result.onSuccess { response -> movieCount = response.count }
            // Sits outside onSuccess, so the spinner clears whether the movie request succeeds or
            // fails.
            isLoading = false
            result.onFailure { isLoading = false }
        }
    }

    // Holds two children: the logout row pinned to the top and the centred main column, which
    // fills the whole box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Logout button and user info
        onLogout?.let { handleLogout ->
            val displayName = WatniServerConfig.getSavedDisplayName(context)
            // Name values are read again on each recomposition of this block, not remembered.
            val username = WatniServerConfig.getSavedUsername(context)

            // The interaction source is shared with the Surface below so its focus state can drive
            // the highlight of the background, border, icon and label.
            val logoutInteractionSource = remember { MutableInteractionSource() }
            val isLogoutFocused by logoutInteractionSource.collectIsFocusedAsState()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to the username when the saved display name is an empty string.
                Text(
                    text = displayName.ifEmpty { username },
                    color = HomeColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.width(8.dp))
                // When focused, the button shows a 20% white background and a 2 dp gold border;
                // when not focused it is transparent with no border.
                Surface(
                    onClick = handleLogout,
                    color = if (isLogoutFocused) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                    shape = RoundedCornerShape(8.dp),
                    border = if (isLogoutFocused) BorderStroke(2.dp, HomeColors.focusGold) else null,
                    interactionSource = logoutInteractionSource
                ) {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Logout,
                            contentDescription = "Logout",
                            tint = if (isLogoutFocused) HomeColors.focusGold else HomeColors.textSecondary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Logout",
                            color = if (isLogoutFocused) HomeColors.focusGold else HomeColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // Arrangement.Center stacks the title, cards and footer in the middle of the screen,
        // inside padding that depends on the view mode.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(HomeDimensions.screenPadding(viewMode)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Top: INTV Logo
            Text(
                text = "INTV",
                style = MaterialTheme.typography.displaySmall,
                color = HomeColors.focusGold,
                fontWeight = FontWeight.Bold
            )

            // Subtitle under the title, in the secondary text colour.
            Text(
                text = "Live TV & Movies",
                color = HomeColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge
            )

            // Fixed 48 dp gap between the title block and the cards, the same in every view mode.
            Spacer(modifier = Modifier.height(48.dp))

            // Main navigation (2 large buttons in 1 row)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Live TV - Large button
                QuickAccessCard(
                    title = "Live TV",
                    subtitle = "$liveChannelCount Channels",
                    icon = Icons.Default.LiveTv,
                    gradientColors = HomeColors.gradientLiveTV,
                    onClick = onLiveTVClick
                )

                // The gap between the two cards follows the view mode, while the 48 dp vertical
                // gaps do not.
                Spacer(modifier = Modifier.width(HomeDimensions.cardGap(viewMode)))

                // Movies
                QuickAccessCard(
                    title = "Movies",
                    subtitle = "$movieCount+ Movies",
                    icon = Icons.Default.Movie,
                    gradientColors = HomeColors.gradientMovies,
                    onClick = onMoviesClick
                )
            }

            // Matching 48 dp gap between the cards and the footer.
            Spacer(modifier = Modifier.height(48.dp))

            // Footer
            if (isLoading) {
                // Shown until the movie request reports back, then replaced by the hint text.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = HomeColors.focusGold
                )
            } else {
                // Hint text for remote-control users, shown once loading ends.
                Text(
                    text = "Press OK to select",
                    color = HomeColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Quick access card with glass effect (for home screen navigation)
@Composable
private fun QuickAccessCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    gradientColors: List<Color>,
    onClick: () -> Unit
) {
    // Each card reads the view mode itself, so callers pass only content and colours.
    val viewMode = LocalViewMode.current
    // Base dimension for the card; the card is 40 dp wider than it is tall.
    val cardSize = HomeDimensions.cardSize(viewMode)

    // For example, if cardSize is 160 dp the card measures 200 × 160 dp; the lambda receives
    // isFocused from the glass card.
    QuickAccessGlassCard(
        modifier = Modifier.size(cardSize + 40.dp, cardSize),
        gradientColors = gradientColors,
        onClick = onClick
    ) { isFocused ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(HomeDimensions.cardPadding(viewMode)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon takes its size from the view mode, and its title doubles as the
            // accessibility description.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(HomeDimensions.iconLarge(viewMode)),
                tint = if (isFocused) HomeColors.textOnFocus else HomeColors.textPrimary
            )
            // Fixed 8 dp gap between the icon and the title.
            Spacer(modifier = Modifier.height(8.dp))
            // Focused cards switch the title to the on-focus text colour so it stays readable on
            // the focused background.
            Text(
                text = title,
                color = if (isFocused) HomeColors.textOnFocus else HomeColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // When focused, the subtitle uses the on-focus colour at 80% alpha, so it sits
            // slightly below the title in emphasis; otherwise it uses the secondary colour.
            Text(
                text = subtitle,
                color = if (isFocused) HomeColors.textOnFocus.copy(alpha = 0.8f) else HomeColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}
