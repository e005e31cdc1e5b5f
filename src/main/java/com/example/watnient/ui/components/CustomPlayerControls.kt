/*
 * Draws a bottom overlay over an ExoPlayer and drives playback from it: a seek bar with elapsed
 * and remaining time, previous/rewind/play-pause/forward/next buttons, a stepped speed control and
 * an audio track picker. A 200 ms polling loop copies the player's play state, position, duration
 * and speed into Compose state. While the user drags the seek bar, the dragged fraction drives the
 * shown time instead, until the delayed seek completes. Audio tracks are listed from the player's
 * current track groups whenever tracks change or the player becomes ready. Each track's language
 * comes from its format, from a NAME-to-LANGUAGE map parsed from the HLS master playlist, or from
 * its id. Each listed track is stored as an audio-group ordinal plus an in-group index, and
 * selectAudioTrack walks the groups with the same counting to apply a track selection override.
 */
package com.example.watnient.ui.components

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Custom player controls overlay: seek bar with time labels, playback buttons,
 * speed control and audio track selection.
 */
@Composable
fun CustomPlayerControls(
    player: ExoPlayer,
    isVisible: Boolean,
    streamUrl: String = "",
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Scope tied to this composition; the skip, button-release and seek coroutines launched from
    // it are cancelled when the controls leave composition.
    val coroutineScope = rememberCoroutineScope()
    
    // HLS track language map: Name -> Language Code
    val hlsTrackLanguageMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Snapshots of player values, refreshed by the polling loop below; they start from the
    // player's current values so the first frame is right before the first poll.
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val currentPosition = remember { mutableStateOf(player.currentPosition) }
    // Holds the raw player duration at first; the poll then stores 0 in place of any non-positive
    // value, so the seek bar's duration > 0 check covers an unknown length.
    val duration = remember { mutableStateOf(player.duration) }
    var playbackSpeed by remember { mutableStateOf(player.playbackParameters.speed) }
    // True from the first drag event until both delayed seeks in onSeekFinished have run; while
    // true the poll leaves every snapshot untouched so the thumb does not jump back to the playing
    // position.
    val isSeeking = remember { mutableStateOf(false) }
    val seekPosition = remember { mutableStateOf(0f) } // 0.0 to 1.0 for seek bar position
    
    // Skip indicator state - shows accumulated skip before applying
    var accumulatedSkipSeconds by remember { mutableStateOf(0) } // accumulated seconds
    var skipDirection by remember { mutableStateOf(0) } // -1 for backward, 1 for forward, 0 for none
    // Pending apply-skip coroutine; it is cancelled and replaced on each press, so only the timer
    // started by the last press fires.
    var skipJob by remember { mutableStateOf<Job?>(null) }
    var showSkipIndicator by remember { mutableStateOf(false) }

    // Audio track selection state
    val audioTracks = remember { mutableStateOf<List<AudioTrackInfo>>(emptyList()) }
    var showAudioDialog by remember { mutableStateOf(false) }
    
    // Control button press animation states
    var backwardPressed by remember { mutableStateOf(false) }
    var forwardPressed by remember { mutableStateOf(false) }
    
    // Focus requester for play/pause button
    val playPauseFocusRequester = remember { FocusRequester() }

    /**
     * Detect audio tracks from ExoPlayer
     */
    fun detectAudioTracks(currentHlsMap: Map<String, String>) {
        // Rebuilt from scratch on each call and published in a single assignment at the end, so
        // the dialog never sees a half-filled list.
        val audioTrackList = mutableListOf<AudioTrackInfo>()
        val tracks = player.currentTracks
        // Ordinal among audio groups only, since non-audio groups are not counted; it is stored as
        // groupIndex and matched by selectAudioTrack, which counts the same way, so both must see
        // the same currentTracks layout.
        var audioGroupCount = 0
        
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val isSelected = group.isTrackSelected(i)
                    val language = format.language
                    // Lookup is by label, so a track only gets a language from the playlist when
                    // its format label equals the playlist NAME; a null label is looked up as the
                    // empty string.
                    val hlsLang = currentHlsMap[format.label ?: ""]
                    val extractedLang = extractLanguageFromUri(format.id ?: "")
                    
                    // 1. Container language, 2. HLS map by Label (Name),
                    // 3. language from ID (URI), 4. Fallback Unknown
                    val lang = when {
                        // "und" (undetermined) counts as no language. Example: language null,
                        // label "Hindi" and map {Hindi=hi} give "hi"; with an empty map and id
                        // ".../stream_tam.m3u8" the result is "tam".
                        !language.isNullOrEmpty() && language != "und" -> language
                        !hlsLang.isNullOrEmpty() -> hlsLang
                        !extractedLang.isNullOrEmpty() -> extractedLang
                        else -> "Unknown"
                    }
                    
                    // Build display label - prefer actual label, fallback to language name
                    val displayLabel = when {
                        // Labels starting with "audio_" are passed over in favour of the language
                        // name, e.g. label "audio_2" with lang "hin" shows "Hindi"; the last
                        // fallback numbers by audio group, not by track.
                        !format.label.isNullOrEmpty() && !format.label!!.startsWith("audio_") -> format.label!!
                        lang != "Unknown" -> getLanguageName(lang)
                        else -> "Track ${audioGroupCount + 1}"
                    }
                    
                    // index is the track's position inside this group, which is what
                    // TrackSelectionOverride needs later.
                    audioTrackList.add(
                        AudioTrackInfo(
                            index = i,
                            groupIndex = audioGroupCount,
                            language = lang,
                            label = displayLabel,
                            isSelected = isSelected
                        )
                    )
                }
                // Incremented only after an audio group's tracks are added, so the first audio
                // group has ordinal 0.
                audioGroupCount++
            }
        }
        
        audioTracks.value = audioTrackList
    }

    /**
     * Handle skip forward/backward with debouncing for multi-key press accumulation
     * Resets when direction changes mid-accumulation, waits 1.5s to apply accumulated skip
     */
    fun handleSkip(
        direction: Int // -1 for backward, 1 for forward
    ) {
        // If direction changed, reset accumulation
        if (skipDirection != direction) {
            // Switching direction drops the other direction's count; because the pending job is
            // also cancelled below, those earlier presses are never applied.
            accumulatedSkipSeconds = 0
            skipDirection = direction
        }
        
        // Accumulate skip seconds immediately
        accumulatedSkipSeconds += 10
        // Stays true until the apply job finishes, 500 ms after its seek.
        showSkipIndicator = true
        
        // Show initial skip animation immediately
        if (direction < 0) {
            backwardPressed = true
        } else {
            forwardPressed = true
        }
        
        // Reset animation immediately after press
        coroutineScope.launch {
            // Clears the pressed flag 150 ms later; later presses do not cancel this coroutine.
            delay(150)
            if (direction < 0) {
                backwardPressed = false
            } else {
                forwardPressed = false
            }
        }
        
        // Cancel any existing job
        skipJob?.cancel()
        
        // Start new job to apply accumulated skip after 1.5s
        skipJob = coroutineScope.launch {
            // Debounce: each press restarts this 1.5 s wait, so the total is applied once.
            // Example: three forward presses 1 s apart build 30 s, and 1.5 s after the third press
            // the player seeks 30,000 ms ahead.
            delay(1500)
            
            // Apply accumulated skip; the upper bound only applies when the duration is known
            val seekOffset = accumulatedSkipSeconds * 1000L * direction
            // Media3 reports an unknown duration as C.TIME_UNSET, a negative value, which is what
            // the >= 0 check below filters out.
            val maxPosition = player.duration
            // The position is read when the job fires, not when the key was pressed. Example: at
            // 5,000 ms, three backward presses give 5,000 − 30,000 = −25,000, which is clamped to
            // 0.
            val newPosition = (player.currentPosition + seekOffset).coerceAtLeast(0).let {
                if (maxPosition >= 0) it.coerceAtMost(maxPosition) else it
            }
            player.seekTo(newPosition)
            
            // Keep the indicator briefly after seeking
            delay(500)
            
            // Reset accumulation after applying
            accumulatedSkipSeconds = 0
            // Resetting skipDirection to 0 means the next press in either direction starts a fresh
            // count at 10 s.
            skipDirection = 0
            showSkipIndicator = false
        }
    }
    
    // Auto-focus on play/pause button when controls become visible
    LaunchedEffect(isVisible) {
        // Runs only on becoming visible; hiding the controls does not move focus anywhere.
        if (isVisible) {
            delay(100) // Small delay to ensure UI is ready
            try {
                // requestFocus throws if the requester is not attached to a composed node yet,
                // which the short delay and the catch cover.
                playPauseFocusRequester.requestFocus()
            } catch (e: Exception) {
                // Focus request may fail, ignore
            }
        }
    }
    
    // Fetch HLS track language map
    LaunchedEffect(streamUrl) {
        // The fetch runs only for master playlist URLs that contain one of these two port strings;
        // other streams keep an empty map and rely on container or id languages.
        if (streamUrl.contains("master.m3u8") && (streamUrl.contains(":18080") || streamUrl.contains(":18082"))) {
            try {
                // The playlist read in the fetch is a blocking network call, so it runs on the IO
                // dispatcher.
                withContext(Dispatchers.IO) {
                    fetchHlsTrackLanguageMap(streamUrl, hlsTrackLanguageMap)
                }
            } catch (e: Exception) {
                // Any network or parse failure only logs and leaves the map empty, so track
                // detection falls back to the other language sources.
                Log.w("CustomPlayerControls", "Failed to fetch HLS playlist: ${e.message}")
            }
        }
    }

    // Update player state periodically
    LaunchedEffect(player, isVisible) {
        // Restarted whenever player or isVisible changes; it keeps polling while composed, hidden
        // or not, and ends only when the effect is cancelled.
        while (true) {
            // The whole update is skipped while seeking, so duration, play state and speed are
            // frozen along with the position.
            if (!isSeeking.value) {
                isPlaying.value = player.isPlaying
                currentPosition.value = player.currentPosition
                // Non-positive durations (unknown or not yet loaded) become 0, which
                // SeekBarWithTime treats as no progress and formatDuration shows as 00:00.
                duration.value = player.duration.takeIf { it > 0 } ?: 0L
                // Sync playback speed when it changes
                playbackSpeed = player.playbackParameters.speed
            }
            // This interval bounds how stale the time labels and play icon can be.
            delay(200) // Update every 200ms
        }
    }
    
    // Listen for player state changes
    DisposableEffect(player) {
        // Tracks are detected again on every track change and whenever the player reaches
        // STATE_READY. The map value is read at callback time. The listener is removed when the
        // controls leave the screen.
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                // detectAudioTracks ignores the Tracks argument and reads player.currentTracks
                // itself.
                detectAudioTracks(hlsTrackLanguageMap.value)
            }
            
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only STATE_READY triggers a rescan; buffering, idle and ended states are
                // ignored.
                if (playbackState == Player.STATE_READY) {
                    detectAudioTracks(hlsTrackLanguageMap.value)
                }
            }
        }
        player.addListener(listener)
        // Removing the listener here stops callbacks from writing into this composition's state
        // after it leaves.
        onDispose { player.removeListener(listener) }
    }
    
    // Re-detect tracks when HLS map is loaded (async fetch)
    LaunchedEffect(hlsTrackLanguageMap.value) {
        // Skips the rescan while the player has no track groups yet; the listener fills the list
        // once tracks arrive and reads the loaded map at that time.
        if (hlsTrackLanguageMap.value.isNotEmpty() && player.currentTracks.groups.isNotEmpty()) {
            Log.d("CustomPlayerControls", "HLS map loaded, re-detecting tracks...")
            detectAudioTracks(hlsTrackLanguageMap.value)
        }
    }

    // The slide offsets use the full content height, so the overlay rises from below on show and
    // drops down on hide, over 300 ms in and 200 ms out.
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(animationSpec = tween(300)) + slideInVertically(animationSpec = tween(300)) { it },
        exit = fadeOut(animationSpec = tween(200)) + slideOutVertically(animationSpec = tween(200)) { it },
        modifier = modifier
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // Gradient background - fixed at bottom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.85f)
                            )
                        )
                    )
            ) {
                // The seek bar sits above the button row; both share the gradient box.
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Seek bar that updates position
                    // Bar stays at bottom, but seek position moves across it
                    SeekBarWithTime(
                        currentPosition = if (isSeeking.value) {
                            // When seeking, show position based on seek bar position (0.0 to 1.0)
                            (seekPosition.value * duration.value).toLong()
                        } else {
                            // When not seeking, show current playback position
                            currentPosition.value
                        },
                        duration = duration.value,
                        onSeek = { newPosition -> 
                            // When dragging, update seek bar position (0.0 to 1.0)
                            isSeeking.value = true
                            seekPosition.value = newPosition.coerceIn(0f, 1f)
                        },
                        onSeekFinished = {
                            // Calculate seek position from seek bar position (0.0 to 1.0)
                            val seekDuration = duration.value
                            val targetPosition = (seekPosition.value * seekDuration).toLong()
                            val clampedPosition = targetPosition.coerceIn(0, seekDuration)
                            
                            // Difference between current position and target
                            val currentPos = player.currentPosition
                            val timeDifference = kotlin.math.abs(clampedPosition - currentPos)
                            
                            // Wait time derived from the difference, doubled
                            val calculatedTime = timeDifference.coerceAtLeast(50).coerceAtMost(200)
                            val positionUpdateTime = calculatedTime * 2
                            
                            coroutineScope.launch {
                                // Example: a target of 120,000 ms while playing at 30,000 ms is a
                                // 90,000 ms difference, clamped to 200, so each wait is 400 ms; a
                                // 30 ms difference is raised to 50 and waits 100 ms. With duration
                                // 0 the target is always 0.
                                delay(positionUpdateTime)
                                
                                // First seek
                                player.seekTo(clampedPosition)
                                // playWhenReady = true makes playback resume after the seek even
                                // if it was paused before dragging.
                                player.playWhenReady = true
                                
                                delay(positionUpdateTime)
                                
                                // Second seek
                                player.seekTo(clampedPosition)
                                player.playWhenReady = true
                                
                                // Then update states immediately
                                currentPosition.value = clampedPosition
                                // currentPosition is set to the target first so the label shows it
                                // at once; clearing isSeeking afterwards lets the poll resume
                                // reading the player.
                                isSeeking.value = false
                            }
                        }
                    )
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // All controls in one row: Playback + Speed + Audio
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Playback controls capsule
                        Surface(
                            shape = RoundedCornerShape(24.dp),
                            color = Color.White.copy(alpha = 0.15f)
                        ) {
                            // Previous and Next appear only when their callbacks are supplied;
                            // rewind, play/pause and forward are always present.
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Previous button
                                if (onPrevious != null) {
                                    ControlButton(
                                        emoji = "⏮",
                                        label = "Previous",
                                        onClick = onPrevious,
                                        size = 36.dp
                                    )
                                }
                                
                                // Skip backward
                                ControlButton(
                                    emoji = "⏪",
                                    label = "Rewind 10s",
                                    onClick = {
                                        handleSkip(-1)
                                    },
                                    size = 36.dp
                                )
                                
                                // Play/Pause - receives focus when the controls appear
                                Box(modifier = Modifier.focusRequester(playPauseFocusRequester)) {
                                    // The icon follows the polled isPlaying, but the click checks
                                    // player.isPlaying directly, so a tap between polls acts on
                                    // the player's real state.
                                    ControlButton(
                                        emoji = if (isPlaying.value) "⏸" else "▶",
                                        label = if (isPlaying.value) "Pause" else "Play",
                                        onClick = {
                                            if (player.isPlaying) player.pause() else player.play()
                                        },
                                        size = 48.dp
                                    )
                                }
                                
                                // Skip forward
                                ControlButton(
                                    emoji = "⏩",
                                    label = "Fast Forward 10s",
                                    onClick = {
                                        handleSkip(1)
                                    },
                                    size = 36.dp
                                )
                                
                                // Next button
                                if (onNext != null) {
                                    ControlButton(
                                        emoji = "⏭",
                                        label = "Next",
                                        onClick = onNext,
                                        size = 36.dp
                                    )
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.width(16.dp))
                        
                        // Speed control
                        SpeedControlInline(
                            currentSpeed = playbackSpeed,
                            onSlower = {
                                val currentSpeedValue = player.playbackParameters.speed
                                val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
                                val currentIndex = speeds.indexOfFirst { kotlin.math.abs(it - currentSpeedValue) < 0.01f }
                                val slowerSpeed = if (currentIndex > 0) {
                                    // indexOfFirst matches within 0.01 to absorb float error; at
                                    // the slowest entry (index 0) it stays at 0.25x, and a speed
                                    // not in the list (index −1) also goes to 0.25x.
                                    speeds[currentIndex - 1]
                                } else {
                                    speeds[0]
                                }
                                player.setPlaybackParameters(androidx.media3.common.PlaybackParameters(slowerSpeed))
                                playbackSpeed = slowerSpeed
                            },
                            onFaster = {
                                val currentSpeedValue = player.playbackParameters.speed
                                val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
                                val currentIndex = speeds.indexOfFirst { kotlin.math.abs(it - currentSpeedValue) < 0.01f }
                                val fasterSpeed = if (currentIndex < speeds.lastIndex) {
                                    // At the last entry it stays at 3.0x; playbackSpeed is set
                                    // right away so the label updates before the next poll.
                                    speeds[currentIndex + 1]
                                } else {
                                    speeds.last()
                                }
                                player.setPlaybackParameters(androidx.media3.common.PlaybackParameters(fasterSpeed))
                                playbackSpeed = fasterSpeed
                            },
                            onReset = {
                                player.setPlaybackParameters(androidx.media3.common.PlaybackParameters(1f))
                                playbackSpeed = 1f
                            }
                        )
                        
                        Spacer(modifier = Modifier.width(12.dp))
                        
                        // Audio button
                        Surface(
                            onClick = { showAudioDialog = true },
                            shape = CircleShape,
                            color = Color.White.copy(alpha = 0.15f)
                        ) {
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier.padding(10.dp)
                            ) {
                                Text(
                                    text = "🎵",
                                    fontSize = 18.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Audio track selection dialog modal
    if (showAudioDialog) {
        // Composed outside AnimatedVisibility, so the dialog stays up even when the overlay hides;
        // picking a track applies the override and then closes it.
        AudioTrackDialog(
            tracks = audioTracks.value,
            onTrackSelected = { track ->
                selectAudioTrack(player, track)
                showAudioDialog = false
            },
            onDismiss = { showAudioDialog = false }
        )
    }
}

/**
 * Circular control button showing an emoji; it grows and gets a border when focused
 */
@Composable
private fun ControlButton(
    emoji: String,
    label: String,
    onClick: () -> Unit,
    size: Dp
) {
    // A dedicated interaction source lets this button read its own focus; the Surface reports
    // focus through it.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    
    // When focused the button grows by 8 dp, e.g. 48 dp becomes 56 dp, and also gets a brighter
    // fill and a 2 dp border.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(size + (if (isFocused) 8.dp else 0.dp)),
        shape = CircleShape,
        color = if (isFocused) {
            Color.White.copy(alpha = 0.3f)
        } else {
            Color.White.copy(alpha = 0.15f)
        },
        border = if (isFocused) {
            BorderStroke(2.dp, Color(0xFFD4AF37))
        } else {
            null
        },
        interactionSource = interactionSource
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxSize()
        ) {
            // Emoji size is 45% of the base size, not the focused size: 36 dp gives 16.2 sp and 48
            // dp gives 21.6 sp.
            Text(
                text = emoji,
                fontSize = (size.value * 0.45f).sp
            )
        }
    }
}

/**
 * Seek bar with time display
 * Shows current time on left, negative time (time left) on right
 */
@Composable
private fun SeekBarWithTime(
    currentPosition: Long,
    duration: Long,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit
) {
    // Fraction 0..1 of the time played; while the parent is seeking it passes a position built
    // from the drag value, so this tracks the drag. A zero duration gives 0 rather than dividing
    // by zero.
    val progress = if (duration > 0) {
        currentPosition.toFloat() / duration.toFloat()
    } else {
        0f
    }
    // Local copy of the slider value: drags write it at once so the thumb moves smoothly, and the
    // effect below overwrites it whenever the computed progress changes.
    val sliderPosition = remember { mutableStateOf(0f) }

    LaunchedEffect(progress) {
        sliderPosition.value = progress
    }
    
    // Time left (negative)
    val timeLeftMs = (duration - currentPosition).coerceAtLeast(0)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Time labels row - left (current) and right (time left)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left time label - current position
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                // Example: a position of 65,000 ms shows 01:05.
                Text(
                    text = formatDuration(currentPosition),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            
            // Right time label - time left (negative)
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                // Remaining time is clamped at 0. Example: duration 3,725,000 ms and position
                // 65,000 ms leave 3,660,000 ms, shown as -1:01:00.
                Text(
                    text = "-${formatDuration(timeLeftMs)}",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // Seek slider
        Slider(
            value = sliderPosition.value,
            onValueChange = { newValue ->
                sliderPosition.value = newValue
                onSeek(newValue)
            },
            onValueChangeFinished = onSeekFinished,
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFFD4AF37),
                activeTrackColor = Color(0xFFD4AF37),
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            )
        )
    }
}

/**
 * Fetch the HLS master playlist and fill [state] with NAME -> LANGUAGE of each audio rendition
 * (#EXT-X-MEDIA with TYPE=AUDIO). Blocking: the caller runs it off the main thread.
 */
private fun fetchHlsTrackLanguageMap(streamUrl: String, state: MutableState<Map<String, String>>) {
    // Builds a regex per lookup that captures the quoted value after name=, e.g. NAME="Hindi"
    // yields Hindi; an unquoted or missing attribute gives null.
    val attribute = { line: String, name: String -> Regex("$name=\"([^\"]*)\"").find(line)?.groupValues?.get(1) }
    // Reads the whole playlist as text and replaces the map in one assignment. Lines without NAME
    // or LANGUAGE are dropped, and if two renditions share a NAME the later one wins in toMap.
    // Example: #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Tamil",LANGUAGE="ta" adds Tamil to ta.
    state.value = java.net.URL(streamUrl).readText().lines()
        .filter { it.startsWith("#EXT-X-MEDIA:") && it.contains("TYPE=AUDIO") }
        .mapNotNull { line ->
            val name = attribute(line, "NAME") ?: return@mapNotNull null
            attribute(line, "LANGUAGE")?.let { name to it }
        }
        .toMap()
}

/**
 * Select an audio track
 */
private fun selectAudioTrack(player: ExoPlayer, track: AudioTrackInfo) {
    // Walks the groups with the same audio-only counter as detectAudioTracks, so track.groupIndex
    // picks the same group as long as currentTracks has not changed since the list was built.
    val tracks = player.currentTracks
    var audioGroupCount = 0
    
    for (group in tracks.groups) {
        if (group.type == C.TRACK_TYPE_AUDIO) {
            if (audioGroupCount == track.groupIndex) {
                val override = TrackSelectionOverride(
                    group.mediaTrackGroup,
                    track.index
                )
                // setOverrideForType replaces any existing audio override, so only one forced
                // audio track is in effect at a time; buildUpon carries over every other selection
                // parameter.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(override)
                    .build()
                // Stops at the matching group; if no audio group matches, the parameters are left
                // unchanged.
                break
            }
            audioGroupCount++
        }
    }
}

/**
 * Format duration from milliseconds to H:MM:SS or MM:SS
 */
private fun formatDuration(ms: Long): String {
    // Zero and negative values both show 00:00, which also covers the 0 stored for an unknown
    // duration.
    if (ms <= 0) return "00:00"
    // Example: 3,725,000 ms → 3725 s → 1 h, 2 min, 5 s → 1:02:05; 65,000 ms → 01:05, with no hour
    // field under an hour.
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

/**
 * Inline speed controls for positioning in bottom row
 * Shows current speed with +/- buttons
 */
@Composable
private fun SpeedControlInline(
    currentSpeed: Float,
    onSlower: () -> Unit,
    onFaster: () -> Unit,
    onReset: () -> Unit
) {
    // The 0.01 tolerance absorbs float error when comparing speeds.
    val isNormalSpeed = kotlin.math.abs(currentSpeed - 1f) < 0.01f
    
    // Predefined speed options
    val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
    // Same speed list as the onSlower and onFaster handlers, so the dimmed buttons match where
    // those handlers stop stepping.
    val currentIndex = speeds.indexOfFirst { kotlin.math.abs(it - currentSpeed) < 0.01f }
    
    // A speed not in the list gives index −1, so slowing down is shown as unavailable and speeding
    // up as available; at 3.0x canSpeedUp is false.
    val canSlowDown = currentIndex > 0
    val canSpeedUp = currentIndex < speeds.lastIndex
    
    // The capsule takes the accent fill whenever the speed differs from 1x.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = if (!isNormalSpeed) Color(0xFFD4AF37).copy(alpha = 0.2f) else Color.White.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Slower button - minus
            Surface(
                onClick = onSlower,
                shape = CircleShape,
                color = if (canSlowDown) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                modifier = Modifier.size(36.dp)
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.padding(10.dp)
                ) {
                    Text(
                        text = "−",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (canSlowDown) Color.White else Color.White.copy(alpha = 0.3f)
                    )
                }
            }
            
            // Middle - speed display
            Surface(
                onClick = onReset,
                shape = RoundedCornerShape(12.dp),
                color = Color.Transparent
            ) {
                // Tapping the speed text resets playback to 1x through onReset.
                Text(
                    text = formatSpeed(currentSpeed),
                    color = if (isNormalSpeed) Color.White.copy(alpha = 0.8f) else Color(0xFF00F0FF),
                    fontWeight = FontWeight.Medium,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp)
                )
            }
            
            // Faster button - plus
            Surface(
                onClick = onFaster,
                shape = CircleShape,
                color = if (canSpeedUp) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                modifier = Modifier.size(36.dp)
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.padding(10.dp)
                ) {
                    Text(
                        text = "+",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (canSpeedUp) Color.White else Color.White.copy(alpha = 0.3f)
                    )
                }
            }
        }
    }
}

/**
 * Format speed for display
 * Shows as 1x, 1.25x, 2x, etc.
 */
private fun formatSpeed(speed: Float): String {
    // Whole speeds drop the decimal: 2.0 → "2x", while 1.25 → "1.25x" and 0.5 → "0.5x".
    return if (speed == speed.toLong().toFloat()) {
        "${speed.toInt()}x"
    } else {
        "${speed}x"
    }
}

/**
 * Get human-readable language name from ISO code
 */
private fun getLanguageName(langCode: String): String {
    // Two- and three-letter codes are matched case-insensitively; any other code falls back to
    // java.util.Locale's display name in the device language, and to the upper-cased code if that
    // throws.
    val code = langCode.lowercase()
    return when (code) {
        "en" -> "English"
        "hi" -> "Hindi"
        "ta" -> "Tamil"
        "te" -> "Telugu"
        "ml" -> "Malayalam"
        "kn" -> "Kannada"
        "mr" -> "Marathi"
        "gu" -> "Gujarati"
        "pa" -> "Punjabi"
        "bn" -> "Bengali"
        "ur" -> "Urdu"
        "ar" -> "Arabic"
        "es" -> "Spanish"
        "fr" -> "French"
        "de" -> "German"
        "pt" -> "Portuguese"
        "ru" -> "Russian"
        "ja" -> "Japanese"
        "ko" -> "Korean"
        "zh" -> "Chinese"
        // 3-letter ISO codes
        "eng" -> "English"
        "hin" -> "Hindi"
        "tam" -> "Tamil"
        "tel" -> "Telugu"
        "mal" -> "Malayalam"
        "kan" -> "Kannada"
        "mar" -> "Marathi"
        "guj" -> "Gujarati"
        "pan" -> "Punjabi"
        "ben" -> "Bengali"
        "urd" -> "Urdu"
        "ara" -> "Arabic"
        "spa" -> "Spanish"
        "fra" -> "French"
        "deu" -> "German"
        "por" -> "Portuguese"
        "rus" -> "Russian"
        "jpn" -> "Japanese"
        "kor" -> "Korean"
        "chi" -> "Chinese"
        "cmn" -> "Chinese"
        "und" -> "Unknown"
        else -> try {
            Locale(langCode).displayLanguage
        } catch (e: Exception) {
            langCode.uppercase()
        }
    }
}

/**
 * Extract language code from HLS stream URL patterns
 * Examples:
 *   - stream_eng.m3u8 -> eng
 *   - stream_hi.m3u8 -> hi
 *   - /eng/playlist.m3u8 -> eng
 */
private fun extractLanguageFromUri(uri: String): String? {
    // An empty id, which is what a null id arrives as, yields null so the caller moves on to
    // "Unknown".
    if (uri.isEmpty()) return null
    
    // Pattern 1: stream_XXX.m3u8 or stream_XX.m3u8
    val streamPattern = Regex("stream_([a-z]{2,3})\\.m3u8", RegexOption.IGNORE_CASE)
    // Example: ".../stream_HIN.m3u8" gives "hin"; case is ignored and the result is lowercased.
    streamPattern.find(uri)?.let { return it.groupValues[1].lowercase() }
    
    // Pattern 2: Common 3-letter codes in path
    val commonCodes = listOf("eng", "hin", "tam", "tel", "kan", "mal", "mar", "ben", "guj", "pan", "urd", "ara", "spa", "fra", "deu", "jpn", "kor", "chi", "por", "rus")
    // Checked in list order, and the first hit wins; a code counts when it follows "_" or "/" or
    // ends the name before ".m3u8", e.g. "/audio_tam/index.m3u8" gives "tam".
    for (code in commonCodes) {
        if (uri.lowercase().contains("_$code") || uri.lowercase().contains("/$code") || uri.lowercase().endsWith("$code.m3u8")) {
            return code
        }
    }
    
    return null
}

/**
 * Shows the detected audio tracks as a modal list. Each row shows the track's display label and
 * language code, the selected track is highlighted and bold, and tapping a row passes that track
 * to onTrackSelected.
 */
@Composable
private fun AudioTrackDialog(
    tracks: List<AudioTrackInfo>,
    onTrackSelected: (AudioTrackInfo) -> Unit,
    onDismiss: () -> Unit
) {
    val darkBg = Color(0xFF1A1A1A)
    
    // Dismissing by tapping outside or pressing Close only hides the dialog; no track change is
    // made.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("🎧", fontSize = 24.sp)
                // The count is the number of entries in the list, so several tracks from one group
                // each count.
                Text(
                    text = "Select Audio (${tracks.size})",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp) // Flexible height, max 400dp
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Audio tracks
                tracks.forEach { track ->
                    Surface(
                        onClick = { onTrackSelected(track) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (track.isSelected) Color(0xFFD4AF37).copy(alpha = 0.3f) else Color.Transparent
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label
                            Text(
                                text = track.label,
                                color = Color.White,
                                fontWeight = if (track.isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                            
                            // Code
                            Text(
                                text = track.language,
                                color = Color.White.copy(alpha = 0.7f)
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        containerColor = darkBg
    )
}
