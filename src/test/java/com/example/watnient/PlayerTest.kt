/*
 * Plays a movie over HLS and live channels over MPEG-TS from the stub. It checks the audio menu,
 * key handling, channel zapping and heartbeat commands. Player threads only move while the looper
 * runs, so waits go through waitRunning. Heartbeats fire only when the Compose clock is advanced
 * by the heartbeat interval.
 */
package com.example.watnient

import android.view.KeyEvent
import com.example.watnient.Harness.click
import com.example.watnient.Harness.hasTextNow
import com.example.watnient.Harness.waitForText
import com.example.watnient.Harness.waitRunning
import com.example.watnient.analytics.PlaybackAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The player through the app's own route, against the server replacement on port 18080. */
class PlayerTest : AppTestBase() {

    @Before
    fun signIn() {
        Harness.signIn(stub)
        launch()
    }

    /**
     * Prefix match, so a query or later segment also satisfies it.
     */
    private fun waitForRequest(path: String) = compose.waitRunning { stub.requests.any { it.startsWith(path) } }

    /**
     * The first WATCH on Live TV is expected to open channel 4.
     */
    private fun openLiveChannel() {
        compose.click("Live TV")
        compose.click("► WATCH")
        waitForRequest("/stream-ts/4")
    }

    @Test
    fun movieStreamsThroughHlsAndListsAudioLanguages() {
        compose.click("Movies")
        compose.click("Watch Movie")
        // A first segment request means the player got through both playlists.
        waitForRequest("/hls/m001/main/0.ts")
        assertTrue(stub.requests.contains("/hls/m001/master.m3u8"))
        assertTrue(stub.requests.contains("/hls/m001/main.m3u8"))

        // The centre key brings up the controls, which holds the 🎵 button.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.click("🎵")
        compose.waitForText("Hindi")
        assertTrue(compose.hasTextNow("English"))
        // The menu shows the language code "hi" as well as the name taken from the master
        // playlist.
        assertTrue(compose.hasTextNow("hi"))
        // once by ExoPlayer, once by the controls for the language map
        assertEquals(2, stub.requests.count { it == "/hls/m001/master.m3u8" })
    }

    @Test
    fun navigationKeyShowsControlsAndBackHidesThenLeaves() {
        compose.click("Movies")
        compose.click("Watch Movie")
        compose.waitRunning { MainActivity.currentPlayerView != null }
        // The title belongs to the controls, which are hidden when playback starts.
        assertFalse(compose.hasTextNow("The Crimson Signal"))

        // A navigation key with controls hidden is consumed and shows them.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        compose.waitForText("The Crimson Signal")
        assertTrue(MainActivity.isControlsVisible)

        // The first back only hides the controls. The second leaves the player and clears the
        // player view and the show-controls callback.
        back()
        assertFalse(MainActivity.isControlsVisible)
        assertTrue(MainActivity.currentPlayerView != null)

        back()
        compose.waitForText("Watch Movie")
        assertEquals(null, MainActivity.currentPlayerView)
        assertEquals(null, MainActivity.onShowControlsRequested)
    }

    @Test
    fun channelKeysAndDigitsZapThroughTheChannelList() {
        openLiveChannel()
        // Channel up from channel 4 is expected to open channel 2. INFO then shows that channel's
        // name.
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        waitForRequest("/stream-ts/2")
        press(KeyEvent.KEYCODE_INFO)
        compose.waitForText("World Report")

        // Typing 1 then 0 selects channel 10.
        press(KeyEvent.KEYCODE_1)
        press(KeyEvent.KEYCODE_0)
        compose.waitForText("Top Hits")
        waitForRequest("/stream-ts/10")

        // There is no channel 99. After 2.5 s on the Compose clock the typed digits disappear and
        // channel 10 keeps playing.
        press(KeyEvent.KEYCODE_9)
        press(KeyEvent.KEYCODE_9)
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForIdle()
        assertFalse(compose.hasTextNow("99"))
        assertTrue(compose.hasTextNow("Top Hits"))

        compose.click("⏮")
        compose.waitForText("Racing Live")
    }

    @Test
    fun heartbeatCommandsShowAMessageAndStopPlayback() {
        compose.click("Movies")
        compose.click("Watch Movie")
        // Heartbeats need an analytics session, and the stub only records one after
        // /api/analytics/start.
        compose.waitRunning { MainActivity.currentPlayerView?.player?.isPlaying == true && stub.sessionIds().isNotEmpty() }

        // A null session id queues the message for every open session. It arrives with the next
        // heartbeat answer.
        stub.queueCommands(null, mapOf("show_message" to "Maintenance at midnight"))
        compose.mainClock.advanceTimeBy(PlaybackAnalytics.HEARTBEAT_INTERVAL_MS)
        compose.waitForText("Maintenance at midnight")

        // stop_playback closes the player and returns to the movie screen.
        stub.queueCommands(null, mapOf("stop_playback" to true))
        compose.mainClock.advanceTimeBy(PlaybackAnalytics.HEARTBEAT_INTERVAL_MS)
        compose.waitForText("Watch Movie")
        assertEquals(null, MainActivity.currentPlayerView)
    }
}
