/*
 * Shows a three-pane live TV browser, with categories on the left, a grid of channels in the
 * middle and a preview of one channel on the right. The full channel list is fetched once, and the
 * category list is built from it by grouping channels on their category string. Everything on
 * screen is driven by two pieces of state. Choosing a category sets selectedCategory, which
 * refilters the grid and selects its first channel. Choosing a channel sets selectedChannel, which
 * fills the preview. A double tap on a tile, or the watch button in the preview, passes the
 * channel id, name and stream URL to onChannelClick.
 */
package com.example.watnient.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.example.watnient.models.Channel
import com.example.watnient.models.ChannelCategory
import com.example.watnient.ui.components.UltraFocusBox
import com.example.watnient.ui.theme.HomeColors

@Composable
fun LiveTVScreen(
        onChannelClick: (channelId: String, channelName: String, streamUrl: String) -> Unit,
        onBack: () -> Unit
) {
    val context = LocalContext.current
    // The service is remembered so one instance survives recompositions; the grid and preview
    // later ask it for logo and stream URLs.
    val apiService = remember { WatniApiService(context) }

    // Full list as loaded, kept so any category can be refiltered from it without another fetch.
    var allChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var categories by remember { mutableStateOf<List<ChannelCategory>>(emptyList()) }
    // What the grid actually shows; always a subset of allChannels matching selectedCategory.
    var filteredChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var selectedCategory by remember { mutableStateOf<ChannelCategory?>(null) }
    var selectedChannel by remember { mutableStateOf<Channel?>(null) }
    // Starts true so both lists show spinners until the load callback runs.
    var isLoading by remember { mutableStateOf(true) }

    // Load channels from API
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch runs once per entry into composition; on success or failure
        // the result only writes into the state above.
        apiService.getAllChannels { result ->
            result.onSuccess { channels ->
                allChannels = channels

                // Group by category
                val grouped = channels.groupBy { it.category }
                // Each distinct category string becomes one entry carrying its channel count, with
                // the largest first; for categories News, News, Sports this gives News(2) then
                // Sports(1), and ties keep groupBy's first-seen order.
                categories =
                        grouped.entries
                                .map { ChannelCategory(it.key, it.value.size) }
                                .sortedByDescending { it.channelCount }

                // Select first category
                if (categories.isNotEmpty()) {
                    // Setting the first category here also changes the key of the filter effect
                    // below, which reruns and computes the same list from allChannels.
                    selectedCategory = categories.first()
                    // The grouped map is reused so the grid fills in the same pass that ends
                    // loading.
                    filteredChannels = grouped[categories.first().name] ?: emptyList()
                    if (filteredChannels.isNotEmpty()) {
                        selectedChannel = filteredChannels.first()
                    }
                }
                // Cleared only after the lists are set, so the non-loading branches never render
                // before data exists.
                isLoading = false
            }
            result.onFailure {
                // On failure the lists stay empty, so the columns show nothing and the preview
                // shows its placeholder text.
                isLoading = false
            }
        }
    }

    // Filter channels when category changes
    LaunchedEffect(selectedCategory) {
        // Null until the first category is chosen, so the effect does nothing during loading.
        selectedCategory?.let { category ->
            filteredChannels = allChannels.filter { it.category == category.name }
            // Every category comes from grouping real channels, so a selected category from that
            // list always matches at least one channel and the preview resets to its first one.
            if (filteredChannels.isNotEmpty()) {
                selectedChannel = filteredChannels.first()
            }
        }
    }

    // Back handler
    BackHandler { onBack() }

    // The weights split the width 20/50/30 between categories, channels and preview.
    Row(modifier = Modifier.fillMaxSize().background(HomeColors.background)) {
        // Categories column (left)
        Column(
                modifier =
                        Modifier.weight(0.2f)
                                .fillMaxHeight()
                                .background(HomeColors.backgroundDark)
                                .padding(8.dp)
        ) {
            // Back button
            IconButton(onClick = onBack) {
                Text(
                        text = "←",
                        color = HomeColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium
                )
            }

            Text(
                    text = "Categories",
                    color = HomeColors.focusGold,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp, horizontal = 8.dp)
            )

            // Spinner is shown until loading ends, whether the load succeeded or failed.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = HomeColors.focusGold)
                }
            } else {
                val listState = rememberLazyListState()
                LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The highlight uses == against selectedCategory; clicking replaces it, which
                    // triggers the filter effect.
                    items(categories) { category ->
                        CategoryItem(
                                category = category,
                                isSelected = category == selectedCategory,
                                onClick = { selectedCategory = category }
                        )
                    }
                }
            }
        }

        // Channels grid (middle)
        Column(modifier = Modifier.weight(0.5f).fillMaxHeight().padding(8.dp)) {
            // Falls back to a generic title while nothing is selected, for example during loading
            // or after a failed load.
            Text(
                    text = selectedCategory?.name ?: "Channels",
                    color = HomeColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
            )

            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = HomeColors.focusGold)
                }
            } else {
                val gridState = rememberLazyGridState()
                // Four fixed columns; each tile is square, so its height equals the column width.
                LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A single tap only selects the channel for the preview; a double tap plays it
                    // at once, with the stream URL computed at tap time.
                    items(filteredChannels) { channel ->
                        ChannelItem(
                                channel = channel,
                                logoUrl = apiService.getLogoUrl(channel.logo),
                                isSelected = channel == selectedChannel,
                                onClick = { selectedChannel = channel },
                                onDoubleClick = {
                                    onChannelClick(
                                            channel.id,
                                            channel.name,
                                            apiService.getChannelStreamUrl(channel.id)
                                    )
                                }
                        )
                    }
                }
            }
        }

        // Preview panel (right)
        Column(
                modifier =
                        Modifier.weight(0.3f)
                                .fillMaxHeight()
                                .background(HomeColors.surface)
                                .padding(16.dp)
        ) {
            // The watch button fires the same callback as a double tap on the grid tile.
            selectedChannel?.let { channel ->
                ChannelPreview(
                        channel = channel,
                        logoUrl = apiService.getLogoUrl(channel.logo),
                        onWatch = {
                            onChannelClick(
                                    channel.id,
                                    channel.name,
                                    apiService.getChannelStreamUrl(channel.id)
                            )
                        }
                )
            }
                    ?: run {
                        // Placeholder shown when selectedChannel is null, which covers loading,
                        // failure and an empty result.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(text = "Select a channel", color = HomeColors.textMuted)
                        }
                    }
        }
    }
}

@Composable
private fun CategoryItem(category: ChannelCategory, isSelected: Boolean, onClick: () -> Unit) {
    // One interaction source is shared by focusable and clickable, so focus from the remote and
    // clicks report through the same object.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus takes priority over selection: a focused, selected item turns gold, and a selected,
    // unfocused one uses the surface color.
    val backgroundColor =
            when {
                isFocused -> HomeColors.focusGold
                isSelected -> HomeColors.surface
                else -> Color.Transparent
            }

    // Same precedence as the background, so the text keeps its contrast against whichever fill is
    // active.
    val textColor =
            when {
                isFocused -> HomeColors.textOnFocus
                isSelected -> HomeColors.focusGold
                else -> HomeColors.textPrimary
            }

    // The indication is null, so no ripple is drawn; focus and selection are shown only through
    // the colors above.
    Box(
            modifier =
                    Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(backgroundColor)
                            .focusable(interactionSource = interactionSource)
                            .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = onClick
                            )
                            .padding(12.dp)
    ) {
        Column {
            Text(
                    text = category.name,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
            // The count is drawn at 70% alpha of the name's color, so it follows the focus and
            // selection changes.
            Text(
                    text = "${category.channelCount} channels",
                    color = textColor.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Square channel tile that tells single taps from double taps using its own timer.
 */
@Composable
internal fun ChannelItem(
        channel: Channel,
        logoUrl: String,
        isSelected: Boolean,
        onClick: () -> Unit,
        onDoubleClick: () -> Unit // Callback for double-tap
) {
    // Double-tap tracking
    var lastClickTime by remember { mutableLongStateOf(0L) }

    // lastClickTime is remembered per tile and starts at 0, so the first tap is always single;
    // taps at 1000 and 1300 ms differ by 300, under 500, so the second counts as a double.
    UltraFocusBox(
            modifier = Modifier.aspectRatio(1f),
            shape = RoundedCornerShape(8.dp),
            // Handle clicks manually for single/double tap detection
            onClick = {
                val clickTime = System.currentTimeMillis()
                if (clickTime - lastClickTime < 500) {
                    // The first tap of a pair has already run onClick, so a double tap both
                    // selects and plays the channel.
                    onDoubleClick() // Double tap detected
                } else {
                    // lastClickTime is updated after every tap, so a third quick tap within 500 ms
                    // of the second counts as another double.
                    onClick() // Single tap
                }
                lastClickTime = clickTime
            }
    ) { isFocused ->
        Box(
                modifier =
                        Modifier.fillMaxSize()
                                .background(
                                        if (isSelected) HomeColors.surface
                                        else HomeColors.cardGlass
                                ),
                contentAlignment = Alignment.TopStart
        ) {
            // The context is needed to build the Coil image request; crossfade fades the logo in
            // when it arrives.
            val context = LocalContext.current
            // Logo
            AsyncImage(
                    model = ImageRequest.Builder(context).data(logoUrl).crossfade(true).build(),
                    contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit
            )

            // Channel name overlay
            Box(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .align(Alignment.BottomCenter)
                                    .background(Color.Black.copy(alpha = 0.7f))
                                    .padding(4.dp)
            ) {
                // Long names are cut to one line with an ellipsis, inside a dark strip at the
                // bottom of the tile over the logo.
                Text(
                        text = channel.name,
                        color = HomeColors.textPrimary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun ChannelPreview(channel: Channel, logoUrl: String, onWatch: () -> Unit) {
    // The column fills the preview pane; the weighted spacer further down pushes the watch button
    // to the bottom.
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Logo
        val context = LocalContext.current
        AsyncImage(
                model = ImageRequest.Builder(context).data(logoUrl).crossfade(true).build(),
                contentDescription = channel.name,
                modifier =
                        Modifier.size(150.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(HomeColors.cardGlass),
                contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
                text = channel.name,
                color = HomeColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
        )

        Text(
                text = channel.category,
                color = HomeColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
        )

        // The quality label appears only when source equals "gpu" exactly; any other value shows
        // no label.
        if (channel.source == "gpu") {
            Text(
                    text = "HD Quality",
                    color = HomeColors.statusActive,
                    style = MaterialTheme.typography.bodySmall
            )
        }

        // Takes all leftover height, so the button stays at the bottom whatever the text above it.
        Spacer(modifier = Modifier.weight(1f))

        // The watch button is its own focus target, so it can be reached and pressed from the
        // remote.
        UltraFocusBox(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(12.dp),
                onClick = onWatch
        ) {
            Text(
                    text = "► WATCH",
                    color = HomeColors.textOnFocus,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
