/*
 * Checks the screen a launch opens, depending on the stored session, the saved password, the
 * server's free-channels flag and whether the server answers at all.
 */
package com.example.watnient

import com.example.watnient.Harness.waitForText
import com.example.watnient.config.WatniServerConfig
import org.junit.Assert.assertEquals
import org.junit.Test

/** Start-up routing in WatniEntApp, from what is stored and what the server says. */
class StartupTest : AppTestBase() {

    /**
     * Stores a session exactly as a sign-in would, with any token and password.
     */
    private fun storeSession(token: String, password: String) =
        WatniServerConfig.saveAuthToken(Harness.context, token, "demo", "Demo Viewer", "Premium", password)

    @Test
    fun validTokenOpensHome() {
        Harness.signIn(stub)
        launch()
        compose.waitForText("Live TV & Movies")
        // The one login request is Harness.signIn itself; a valid token opens home without logging
        // in again.
        assertEquals(1, requests("/api/auth/login"))
    }

    @Test
    fun staleTokenWithSavedPasswordSignsInAgain() {
        storeSession("stale", "demo123")
        launch()
        compose.waitForText("Live TV & Movies")
        assertEquals(1, requests("/api/auth/login"))
        // The rejected token is replaced by the one the new login returned.
        assertEquals(false, WatniServerConfig.getAuthToken(Harness.context) == "stale")
    }

    @Test
    fun staleTokenWithoutPasswordOpensFreeChannelsWhenOffered() {
        storeSession("stale", "")
        launch()
        compose.waitForText("Free Channels")
        // With no saved password, no login is attempted, and free channels open instead.
        assertEquals(0, requests("/api/auth/login"))
    }

    @Test
    fun noTokenAndFreeModeOffOpensLogin() {
        stub.freeChannelsEnabled = false
        launch()
        compose.waitForText("Sign in")
    }

    @Test
    fun unreachableServerOpensLogin() {
        // The stub is stopped before launch, so every request fails.
        stub.stop()
        launch()
        compose.waitForText("Sign in")
    }
}
