package com.example.watnient

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.watnient.Harness.click
import com.example.watnient.analytics.PlaybackAnalytics
import com.example.watnient.Harness.hasTextNow
import com.example.watnient.Harness.waitForText
import com.example.watnient.Harness.waitRunning
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.WatniStubServer

/** The player through the app's own route, against the server replacement on port 18080. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var stub: WatniStubServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        stub = Harness.startStub()
        Harness.signIn(stub)
        scenario = Harness.launch()
        activity = Harness.activity(scenario)
    }

    @After
    fun tearDown() {
        scenario.close()
        stub.stop()
    }

    private fun press(keyCode: Int): Boolean {
        val consumed = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        compose.waitForIdle()
        return consumed
    }

    private fun waitForRequest(path: String) = compose.waitRunning { stub.requests.any { it.startsWith(path) } }

    private fun openLiveChannel() {
        compose.click("Live TV")
        compose.click("► WATCH")
        waitForRequest("/stream-ts/4")
    }

    @Test
    fun movieStreamsThroughHlsAndListsAudioLanguages() {
        compose.click("Movies")
        compose.click("Watch Movie")
        waitForRequest("/hls/m001/main/0.ts")
        assertTrue(stub.requests.contains("/hls/m001/master.m3u8"))
        assertTrue(stub.requests.contains("/hls/m001/main.m3u8"))

        press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.click("🎵")
        compose.waitForText("Hindi")
        assertTrue(compose.hasTextNow("English"))
        assertTrue(compose.hasTextNow("hi"))
    }

    @Test
    fun navigationKeyShowsControlsAndBackHidesThenLeaves() {
        compose.click("Movies")
        compose.click("Watch Movie")
        compose.waitRunning { MainActivity.currentPlayerView != null }
        assertFalse(compose.hasTextNow("The Crimson Signal"))

        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        compose.waitForText("The Crimson Signal")
        assertTrue(MainActivity.isControlsVisible)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertFalse(MainActivity.isControlsVisible)
        assertTrue(MainActivity.currentPlayerView != null)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Watch Movie")
        assertEquals(null, MainActivity.currentPlayerView)
        assertEquals(null, MainActivity.onShowControlsRequested)
    }

    @Test
    fun channelKeysAndDigitsZapThroughTheChannelList() {
        openLiveChannel()
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        waitForRequest("/stream-ts/2")
        press(KeyEvent.KEYCODE_INFO)
        compose.waitForText("World Report")

        press(KeyEvent.KEYCODE_1)
        press(KeyEvent.KEYCODE_0)
        compose.waitForText("Top Hits")
        waitForRequest("/stream-ts/10")

        press(KeyEvent.KEYCODE_9)
        press(KeyEvent.KEYCODE_9)
        Thread.sleep(2500)
        compose.waitForIdle()
        assertTrue(compose.hasTextNow("Top Hits"))

        compose.click("⏮")
        compose.waitForText("Racing Live")
    }

    @Test
    fun heartbeatCommandsShowAMessageAndStopPlayback() {
        compose.click("Movies")
        compose.click("Watch Movie")
        compose.waitRunning { MainActivity.currentPlayerView?.player?.isPlaying == true && stub.sessionIds().isNotEmpty() }

        stub.queueCommands(null, mapOf("show_message" to "Maintenance at midnight"))
        compose.mainClock.advanceTimeBy(PlaybackAnalytics.HEARTBEAT_INTERVAL_MS)
        compose.waitForText("Maintenance at midnight")

        stub.queueCommands(null, mapOf("stop_playback" to true))
        compose.mainClock.advanceTimeBy(PlaybackAnalytics.HEARTBEAT_INTERVAL_MS)
        compose.waitForText("Watch Movie")
        assertEquals(null, MainActivity.currentPlayerView)
    }
}
