/*
 * Gives each test a fresh stub server before it runs and closes the activity, then the stub, after
 * it. Tests call launch themselves, so a session or stub flag can be set before the app starts.
 * The helpers then drive the app and count what the stub received.
 */
package com.example.watnient

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.WatniStubServer

/** The app as it starts, on a TV-sized screen, against the server replacement on port 18080. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
abstract class AppTestBase {

    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var stub: WatniStubServer
    /**
     * Null until launch is called, so stopAll skips closing for tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity

    @Before
    fun startStub() {
        stub = Harness.startStub()
    }

    @After
    fun stopAll() {
        scenario?.close()
        stub.stop()
    }

    fun launch() {
        scenario = Harness.launch()
        activity = Harness.activity(scenario!!)
    }

    /**
     * Sends a down and an up event as a remote would, then waits for Compose. It reports only
     * whether the down event was consumed.
     */
    fun press(keyCode: Int): Boolean {
        val consumed = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        compose.waitForIdle()
        return consumed
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /**
     * A prefix match on path and query, so "/api/movies" also counts paged and category requests.
     */
    fun requests(path: String) = stub.requests.count { it.startsWith(path) }
}
