package com.example.watnient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.watnient.config.WatniServerConfig
import com.google.gson.JsonParser
import org.robolectric.shadows.ShadowLooper
import stubs.WatniStubServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part for the tests and for WatniStart: the server replacement, the app's launch,
 * and what a person sees on screen.
 */
object Harness {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the stub on 127.0.0.1 and points the app at it. */
    fun startStub(port: Int = 18080): WatniStubServer {
        val stub = WatniStubServer(port).start()
        System.setProperty("watni.server.url", stub.baseUrl)
        return stub
    }

    /** Signs in on the stub and stores the session as the login screen would. */
    fun signIn(stub: WatniStubServer, username: String = "demo", password: String = "demo123") {
        val request = java.net.URL("${stub.baseUrl}/api/auth/login").openConnection() as java.net.HttpURLConnection
        request.requestMethod = "POST"
        request.doOutput = true
        request.outputStream.use { it.write("""{"username":"$username","password":"$password"}""".toByteArray()) }
        val response = JsonParser.parseString(request.inputStream.readBytes().decodeToString()).asJsonObject
        val user = response.getAsJsonObject("user")
        WatniServerConfig.saveAuthToken(
            context, response.get("token").asString, username, user.get("display_name").asString,
            user.get("package_name").asString, password
        )
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        var found: MainActivity? = null
        scenario.onActivity { found = it }
        return found!!
    }

    /** Waits for [condition] while the device clock runs on, so that ExoPlayer's threads move too. */
    fun ComposeTestRule.waitRunning(timeoutMillis: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) = waitRunning(timeoutMillis) {
        onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first node whose text or content description is [label]. */
    fun ComposeTestRule.click(label: String) {
        waitForText(label)
        onAllNodes(hasText(label) or hasContentDescription(label))[0].performClick()
        waitForIdle()
    }

    /** The texts and content descriptions on screen, in tree order. */
    fun ComposeTestRule.screenTexts(): List<String> =
        onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }.filter { it.isNotBlank() }

    fun ComposeTestRule.hasTextNow(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Draws the activity's window into a PNG. */
    fun screenshot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
