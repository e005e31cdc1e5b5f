/*
 * Checks how the device picks its view mode, and how MainActivity routes remote keys. Key routing
 * is tested by calling onKeyDown directly, with callbacks stored in MainActivity's companion
 * fields.
 */
package com.example.watnient

import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.media3.ui.PlayerView
import com.example.watnient.Harness.waitForText
import com.example.watnient.ui.theme.ViewMode
import com.example.watnient.ui.theme.getDefaultViewMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** View mode from the device, and MainActivity's routing of remote keys. */
class RemoteTest : AppTestBase() {

    /**
     * These fields are static and outlive the activity, so they are reset to keep one test from
     * reaching into the next.
     */
    @After
    fun clearCallbacks() {
        MainActivity.currentPlayerView = null
        MainActivity.onShowControlsRequested = null
        MainActivity.onNumberKeyPressed = null
        MainActivity.onChannelUpPressed = null
        MainActivity.onInfoButtonPressed = null
        MainActivity.isControlsVisible = false
    }

    /**
     * Converts the card's pixel height to dp, so the expected size does not depend on screen
     * density.
     */
    private fun homeCardHeight(): Float {
        Harness.signIn(stub)
        launch()
        compose.waitForText("Live TV & Movies")
        val card = compose.onAllNodes(hasClickAction() and hasText("Live TV"))[0]
        return card.fetchSemanticsNode().size.height / activity.resources.displayMetrics.density
    }

    @Test
    fun wideScreenIsTvAndScalesTheScreens() {
        assertEquals(ViewMode.TV, getDefaultViewMode(Harness.context))
        // On a 1280 dp wide screen the mode is TV, and the home card is 180 dp, give or take 1.
        assertEquals(180f, homeCardHeight(), 1f)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun narrowPhoneIsCompact() {
        assertEquals(ViewMode.COMPACT, getDefaultViewMode(Harness.context))
        // At phone width the mode is compact, and the card is 140 dp.
        assertEquals(140f, homeCardHeight(), 1f)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun leanbackDeviceIsTvWhateverItsWidth() {
        // The leanback feature alone makes the mode TV, even at phone width.
        shadowOf(Harness.context.packageManager).setSystemFeature("android.software.leanback", true)
        assertEquals(ViewMode.TV, getDefaultViewMode(Harness.context))
    }

    @Test
    fun keysReachTheRegisteredCallbacksOnlyWithAPlayerView() {
        // With free channels off, a launch without a session stops on login, where no player
        // exists.
        stub.freeChannelsEnabled = false
        launch()
        compose.waitForText("Sign in")
        val numbers = mutableListOf<Int>()
        var channelUps = 0
        var infos = 0
        var showRequests = 0
        MainActivity.onNumberKeyPressed = { numbers += it }
        MainActivity.onChannelUpPressed = { channelUps++ }
        MainActivity.onInfoButtonPressed = { infos++ }
        MainActivity.onShowControlsRequested = { showRequests++ }

        // The event is null here. Without a player view, digits and centre are not consumed and no
        // callback runs.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_7, null))
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null))
        assertEquals(0, numbers.size + showRequests)

        MainActivity.currentPlayerView = PlayerView(activity)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_7, null))
        assertEquals(listOf(7), numbers)
        // CHANNEL_UP and PAGE_UP both reach the channel-up callback, and GUIDE and INFO both reach
        // the info callback.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, null))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, null))
        assertEquals(2, channelUps)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_GUIDE, null))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_INFO, null))
        assertEquals(2, infos)

        // DPAD_LEFT asks for the controls only while they are hidden. Once they are visible, the
        // key is not consumed and no request is counted.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null))
        assertEquals(1, showRequests)
        MainActivity.isControlsVisible = true
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null))
        assertEquals(1, showRequests)
    }
}
