package com.example.watnient

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.media3.ui.PlayerView
import com.example.watnient.ui.theme.getDefaultViewMode
import com.example.watnient.ui.theme.localViewMode

class MainActivity : ComponentActivity() {

    /**
     * These are process-wide and outlive the activity; holders should clear them to avoid keeping
     * a destroyed view alive.
     */
    companion object {
        // Static references for global access
        var currentPlayerView: PlayerView? = null
        var onShowControlsRequested: (() -> Unit)? = null
        /**
         * Must be kept in sync by whoever shows or hides the controls, or navigation keys get
         * swallowed or passed through wrongly.
         */
        var isControlsVisible = false
        var onNumberKeyPressed: ((Int) -> Unit)? = null

        // Callbacks for red, green, yellow, and blue buttons
        var onRedButtonPressed: (() -> Unit)? = null
        var onGreenButtonPressed: (() -> Unit)? = null
        var onYellowButtonPressed: (() -> Unit)? = null
        var onBlueButtonPressed: (() -> Unit)? = null

        // Callbacks for channel up/down buttons
        var onChannelUpPressed: (() -> Unit)? = null
        var onChannelDownPressed: (() -> Unit)? = null

        // Callback for info button
        var onInfoButtonPressed: (() -> Unit)? = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // All remote handling is skipped while no player view is registered, so keys go straight
        // to default handling.
        if (currentPlayerView != null) {
            when (keyCode) {
                // 0-9 number keys
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9 -> {
                    // Relies on KEYCODE_0..KEYCODE_9 being consecutive, so KEYCODE_7 minus
                    // KEYCODE_0 gives 7.
                    val number = keyCode - KeyEvent.KEYCODE_0
                    onNumberKeyPressed?.invoke(number)
                    return true
                }

                // Channel up/down buttons - handle both variants
                KeyEvent.KEYCODE_PAGE_UP, 166 -> { // KEYCODE_CHANNEL_UP = 166
                    onChannelUpPressed?.invoke()
                    return true
                }

                KeyEvent.KEYCODE_PAGE_DOWN, 167 -> { // KEYCODE_CHANNEL_DOWN = 167
                    onChannelDownPressed?.invoke()
                    return true
                }

                // Info button - handle both KEYCODE_INFO and KEYCODE_GUIDE
                KeyEvent.KEYCODE_INFO, 172 -> { // KEYCODE_GUIDE = 172
                    onInfoButtonPressed?.invoke()
                    return true
                }

                // Red, Green, Yellow, Blue buttons
                KeyEvent.KEYCODE_PROG_RED -> { // Red button
                    onRedButtonPressed?.invoke()
                    return true
                }

                KeyEvent.KEYCODE_PROG_GREEN -> { // Green button
                    onGreenButtonPressed?.invoke()
                    return true
                }

                KeyEvent.KEYCODE_PROG_YELLOW -> { // Yellow button
                    onYellowButtonPressed?.invoke()
                    return true
                }

                KeyEvent.KEYCODE_PROG_BLUE -> { // Blue button
                    onBlueButtonPressed?.invoke()
                    return true
                }

                // Navigation keys
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // Only the first navigation press while controls are hidden is consumed to
                    // reveal them; once visible, the key falls through to super so the controls
                    // receive it.
                    if (!isControlsVisible) {
                        onShowControlsRequested?.invoke()
                        return true
                    }
                    // Allow controls to handle the key when visible
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The view mode is computed once per composition of this content from the activity
            // context.
            CompositionLocalProvider(localViewMode provides getDefaultViewMode(this)) {
                MainScreen()
            }
        }
    }
}
