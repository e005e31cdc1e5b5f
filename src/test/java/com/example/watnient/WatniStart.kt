package com.example.watnient

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.example.watnient.Harness.click
import com.example.watnient.Harness.screenTexts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start: launches MainActivity under Robolectric against the server replacement
 * (stubs/, on 127.0.0.1:18080 unless -Dwatni.server.url is given), prints what each screen shows
 * and writes it as target/screens/NN.png. -Dsteps="a;b;..." walks the app, one step at a time:
 * `click:LABEL`, `type:LABEL=TEXT`, `back`, `key:NAME` (a KeyEvent name without KEYCODE_, such as
 * DPAD_CENTER, CHANNEL_UP, 1 or INFO), `wait:SECONDS`.
 * Run: mvn -q test -Dtest=WatniStart -Dsteps="type:Username=demo;type:Password=demo123;click:Login"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-xhdpi")
class WatniStart {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = if (System.getProperty("watni.server.url") == null) Harness.startStub() else null
        val scenario = Harness.launch()
        val activity = Harness.activity(scenario)
        val steps = System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        show(activity, 0, "start")
        steps.forEachIndexed { index, step ->
            val argument = step.substringAfter(":")
            when (step.substringBefore(":")) {
                "click" -> compose.click(argument)
                "type" -> compose.onNode(hasSetTextAction() and hasText(argument.substringBefore("="))).performTextReplacement(argument.substringAfter("="))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "key" -> {
                    val code = KeyEvent.keyCodeFromString("KEYCODE_$argument")
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                "wait" -> pass((argument.toDouble() * 1000).toLong())
                else -> error("Unknown step: $step")
            }
            show(activity, index + 1, step)
        }
        scenario.close()
        stub?.stop()
    }

    /** Lets [millis] go by on the wall, the device's clock and Compose's clock alike. */
    private fun pass(millis: Long) {
        repeat((millis / 50).toInt()) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(50)
        }
    }

    /** Lets the screen settle, then prints its texts and writes its PNG. */
    private fun show(activity: MainActivity, number: Int, step: String) {
        pass(1500)
        compose.waitForIdle()
        val file = File("target/screens/%02d.png".format(number))
        Harness.screenshot(activity, file)
        println("== [$number] $step -> ${file.path}")
        compose.screenTexts().forEach { println("   $it") }
    }
}
