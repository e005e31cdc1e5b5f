/*
 * Plays one stream full screen with ExoPlayer and, for live content, lets the remote switch
 * channels. currentUrl is the pivot. Changing it, whether by zapping, by a typed channel number or
 * by the previous/next controls, reloads the player and restarts the heartbeat for the new stream.
 * Remote keys reach this screen through static callbacks on MainActivity. These are set when the
 * screen enters composition and cleared, with the player released, when it leaves. Heartbeat
 * replies can show a message, cap the video height or end playback.
 */
package com.example.watnient.ui.screens

import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.watnient.MainActivity
import com.example.watnient.analytics.PlaybackAnalytics
import com.example.watnient.api.WatniApiService
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.models.Channel
import com.example.watnient.ui.components.CustomPlayerControls
import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.utils.M3U8StartPositionFixerFactory
import kotlinx.coroutines.delay

/**
 * Full-screen player: ExoPlayer in a controller-less PlayerView with CustomPlayerControls over it,
 * driven by the remote through MainActivity's callbacks. Live content zaps through the channel
 * list with channel up/down, previous/next and number keys. A heartbeat reports playback to the
 * server and obeys the commands that come back.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(
    title: String,
    streamUrl: String,
    contentSource: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val apiService = remember { WatniApiService(context) }
    // Only the exact value "live" enables the channel list, the zapping keys and the previous/next
    // controls.
    val isLive = contentSource == "live"

    var currentTitle by remember { mutableStateOf(title) }
    // Both the playback effect and the heartbeat effect are keyed on this value, so assigning a
    // new URL is all it takes to switch streams.
    var currentUrl by remember { mutableStateOf(streamUrl) }
    var controlsVisible by remember { mutableStateOf(false) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var typedNumber by remember { mutableStateOf("") }
    var serverMessage by remember { mutableStateOf<String?>(null) }

    // Built once and kept across recompositions; only the DisposableEffect's onDispose releases
    // it.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(M3U8StartPositionFixerFactory(DefaultHttpDataSource.Factory()))
            )
            .build()
    }

    /** Plays the channel at [index] of the list; an index outside it does nothing. */
    fun playChannel(index: Int) {
        // getOrNull makes out-of-range indices harmless: typing 0 gives index -1 and nothing
        // happens.
        val channel = channels.getOrNull(index) ?: return
        currentTitle = channel.name
        currentUrl = apiService.getChannelStreamUrl(channel.id)
    }

    fun zap(step: Int) {
        // The current channel is found by rebuilding each channel's stream URL and comparing it
        // with currentUrl. If no channel matches, or the list has not loaded, zapping does
        // nothing. There is no wraparound: zap(1) on the last channel asks for index size, which
        // playChannel ignores.
        val index = channels.indexOfFirst { apiService.getChannelStreamUrl(it.id) == currentUrl }
        if (index >= 0) playChannel(index + step)
    }

    // Live zapping needs the channel list: the signed-in one, else the free one
    LaunchedEffect(isLive) {
        if (isLive) {
            apiService.getAllChannels { result ->
                result.onSuccess { channels = it }
                // Falls back to the free list when the signed-in list fails; if that fails too,
                // channels stays empty and zapping does nothing.
                result.onFailure { apiService.getFreeChannels { free -> free.onSuccess { channels = it } } }
            }
        }
    }

    LaunchedEffect(currentUrl) {
        // Runs on first composition and on every URL change, replacing the current item and
        // starting playback as soon as it is ready.
        player.setMediaItem(MediaItem.fromUri(currentUrl))
        player.prepare()
        player.playWhenReady = true
    }

    // Digits typed within about 2 s make one channel number (1-based)
    LaunchedEffect(typedNumber) {
        if (typedNumber.isNotEmpty()) {
            // Each new digit changes typedNumber and restarts this effect, which cancels the
            // pending delay, so the 2 s count from the last digit. For example, keys 1 then 2
            // within that time play channel 12, which is index 11 of the list.
            delay(2000)
            playChannel(typedNumber.toInt() - 1)
            typedNumber = ""
        }
    }

    // Heartbeat: a session per stream, a report every 30 s while playing, commands obeyed
    LaunchedEffect(currentUrl) {
        // A new client is built for each stream. The token may be null, in which case its requests
        // carry no Authorization header.
        val analytics = PlaybackAnalytics(WatniServerConfig.getAuthToken(context))
        // If the session cannot be opened, this stream gets no heartbeats at all.
        val session = analytics.startSession(currentTitle, currentUrl, contentSource) ?: return@LaunchedEffect
        // Ends when the effect is cancelled by a URL change or by leaving composition; a pending
        // delay or request is cancelled with it.
        while (true) {
            delay(PlaybackAnalytics.HEARTBEAT_INTERVAL_MS)
            // No heartbeat is sent while paused, which is why isPlaying is always reported as
            // true.
            if (!player.isPlaying) continue
            val commands = analytics.sendHeartbeat(session.session_id, player.currentPosition, true)?.commands ?: continue
            commands.show_message?.let { serverMessage = it }
            commands.force_quality?.let { quality ->
                val height = PlaybackAnalytics.maxVideoHeight(quality)
                // Only the height is capped. force_quality "720p" limits tracks to a height of
                // 720, and "auto" becomes Int.MAX_VALUE, which lifts the cap.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setMaxVideoSize(Int.MAX_VALUE, height)
                    .build()
            }
            // Only an explicit true stops playback; null or false keep playing. The return ends
            // the loop, so no further heartbeats go out.
            if (commands.stop_playback == true) {
                player.stop()
                onBack()
                return@LaunchedEffect
            }
        }
    }

    LaunchedEffect(serverMessage) {
        if (serverMessage != null) {
            // Each new message restarts this effect, so a message stays up for 5 s after the
            // latest one arrives.
            delay(5000)
            serverMessage = null
        }
    }

    // MainActivity routes the remote's keys to these while the player is shown
    SideEffect { MainActivity.isControlsVisible = controlsVisible }
    // Keyed on Unit, so the handlers are registered once. zap reads channels and currentUrl when
    // it is called, so the handlers still see the list after it loads. Channel keys are wired only
    // for live content.
    DisposableEffect(Unit) {
        MainActivity.onShowControlsRequested = { controlsVisible = true }
        MainActivity.onInfoButtonPressed = { controlsVisible = true }
        if (isLive) {
            MainActivity.onChannelUpPressed = { zap(1) }
            MainActivity.onChannelDownPressed = { zap(-1) }
            MainActivity.onNumberKeyPressed = { typedNumber += it }
        }
        // Clears every callback and the view reference so that MainActivity stops routing keys to
        // a disposed screen, then frees the player.
        onDispose {
            MainActivity.currentPlayerView = null
            MainActivity.onShowControlsRequested = null
            MainActivity.onInfoButtonPressed = null
            MainActivity.onChannelUpPressed = null
            MainActivity.onChannelDownPressed = null
            MainActivity.onNumberKeyPressed = null
            MainActivity.isControlsVisible = false
            player.release()
        }
    }

    BackHandler {
        // Back first hides the controls; only a second Back leaves the player.
        if (controlsVisible) controlsVisible = false else onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    this.player = player
                    // The factory runs once when the view is created and registers it with
                    // MainActivity; onDispose clears the reference again.
                    MainActivity.currentPlayerView = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        if (controlsVisible) {
            Text(
                text = currentTitle,
                color = HomeColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(24.dp)
            )
        }

        if (typedNumber.isNotEmpty()) {
            Text(
                text = typedNumber,
                color = HomeColors.focusGold,
                style = MaterialTheme.typography.displayMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(32.dp)
            )
        }

        serverMessage?.let { message ->
            Text(
                text = message,
                color = HomeColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
                    .padding(24.dp)
            )
        }

        // Previous/next handlers are passed only for live content; for other content they are
        // null.
        CustomPlayerControls(
            player = player,
            isVisible = controlsVisible,
            streamUrl = currentUrl,
            onPrevious = if (isLive) ({ zap(-1) }) else null,
            onNext = if (isLive) ({ zap(1) }) else null,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
