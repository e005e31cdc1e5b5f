/*
 * Drives the login form and the free-channels screen against the stub. The free-channels flag
 * decides which screen a launch without a session opens, so the login tests switch it off first.
 */
package com.example.watnient

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.example.watnient.Harness.click
import com.example.watnient.Harness.hasTextNow
import com.example.watnient.Harness.waitForText
import com.example.watnient.Harness.waitRunning
import com.example.watnient.config.WatniServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The login and free-channels screens. */
class SignInTest : AppTestBase() {

    /**
     * Finds the field by its label text and replaces its whole content.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun openLogin() {
        // Without a session and with free channels off, start-up lands on the login screen.
        stub.freeChannelsEnabled = false
        launch()
        compose.waitForText("Sign in")
    }

    @Test
    fun goodCredentialsOpenHomeAndClearTheBackStack() {
        openLogin()
        type("Username", "demo")
        type("Password", "demo123")
        compose.click("Login")
        compose.waitForText("Demo Viewer")
        assertFalse(WatniServerConfig.getAuthToken(Harness.context).isNullOrEmpty())
        assertEquals("demo123", WatniServerConfig.getSavedPassword(Harness.context))

        // Back from home must not return to login.
        back()
        assertFalse(compose.hasTextNow("Sign in"))
    }

    @Test
    fun emptyPasswordIsRefusedBeforeAnyRequest() {
        openLogin()
        type("Username", "demo")
        compose.click("Login")
        compose.waitForText("Enter your username and password")
        // The empty password is rejected on the device, so the stub receives no login request.
        assertEquals(0, requests("/api/auth/login"))
    }

    @Test
    fun wrongPasswordShowsTheServersRefusal() {
        openLogin()
        type("Username", "demo")
        type("Password", "wrong")
        compose.click("Login")
        compose.waitForText("Invalid username or password")
        // A refused login leaves no token stored.
        assertTrue(WatniServerConfig.getAuthToken(Harness.context) == null)
    }

    @Test
    fun freeChannelsOpenThePlayerAndLeadToLogin() {
        launch()
        compose.waitForText("Free Channels")
        // Only channels marked free are listed, so Goal TV is not.
        assertFalse(compose.hasTextNow("Goal TV"))
        // Sports One is expected to play channel 4's stream.
        compose.click("Sports One")
        compose.waitRunning { requests("/stream-ts/4") > 0 }

        back()
        compose.click("Login")
        compose.waitForText("Sign in")
        // The login screen reached from free channels offers a way back to them.
        assertTrue(compose.hasTextNow("Watch Free Channels"))
    }
}
