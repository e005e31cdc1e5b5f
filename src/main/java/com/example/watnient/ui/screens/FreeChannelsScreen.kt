/*
 * Shows the channels that the server serves without sign-in as a grid of ChannelItem tiles. The
 * list is fetched once when the screen enters composition. Until the answer arrives a spinner
 * shows, then either an empty notice or the grid. A tile click hands the channel's id, name and a
 * stream URL built from its id to onChannelClick. A failed fetch and the header's Login button
 * both go to onLoginRequired.
 */
package com.example.watnient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.watnient.api.WatniApiService
import com.example.watnient.models.Channel
import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.ui.theme.HomeDimensions
import com.example.watnient.ui.theme.LocalViewMode
import com.example.watnient.ui.theme.ViewMode

/**
 * Channels that the server offers without sign-in, in Live TV's channel tiles. A tile opens
 * the player; when the server refuses the free list, sign-in is asked for instead.
 */
@Composable
fun FreeChannelsScreen(
    onChannelClick: (channelId: String, channelName: String, streamUrl: String) -> Unit,
    onBack: () -> Unit,
    onLoginRequired: () -> Unit
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // Remembered so that recompositions reuse one service instead of building a new one, with its
    // own CacheManager, on each pass.
    val apiService = remember { WatniApiService(context) }

    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // Starts true so the spinner, not the empty notice, shows before the first answer arrives.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the request runs once per entry into composition. The service posts its
    // result to the main thread, so the state writes below happen there.
    LaunchedEffect(Unit) {
        apiService.getFreeChannels { result ->
            result.onSuccess { channels = it }
            // Cleared on success and failure alike; after a failure channels stays empty, so the
            // box shows the empty notice if the screen stays.
            isLoading = false
            // Any failure goes to sign-in, not only a refusal from the server: a network error or
            // any non-2xx answer also arrives here as a failure.
            result.onFailure { onLoginRequired() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background)
            .padding(HomeDimensions.screenPadding(viewMode) / 2)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = HomeColors.focusGold)
            }
            Text(
                text = "Free Channels",
                color = HomeColors.focusGold,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onLoginRequired) {
                Icon(Icons.AutoMirrored.Filled.Login, null, tint = HomeColors.textPrimary)
                Text(text = "Login", color = HomeColors.textPrimary, modifier = Modifier.padding(start = 8.dp))
            }
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Order matters: loading is checked before emptiness, so the empty notice only appears
            // once the answer is in.
            when {
                isLoading -> CircularProgressIndicator(color = HomeColors.focusGold)
                channels.isEmpty() -> Text(text = "No free channels", color = HomeColors.textMuted)
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(if (viewMode == ViewMode.TV) 6 else 4),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(HomeDimensions.cardSpacing(viewMode)),
                    horizontalArrangement = Arrangement.spacedBy(HomeDimensions.cardSpacing(viewMode))
                ) {
                    // Selection is not tracked here and double clicks do nothing; the stream URL
                    // is built from the channel id only when the tile is clicked.
                    items(channels) { channel ->
                        ChannelItem(
                            channel = channel,
                            logoUrl = apiService.getLogoUrl(channel.logo),
                            isSelected = false,
                            onClick = {
                                onChannelClick(channel.id, channel.name, apiService.getChannelStreamUrl(channel.id))
                            },
                            onDoubleClick = {}
                        )
                    }
                }
            }
        }
    }
}
