/*
 * Checks the signed-in home screen, logout and the channel cache. Every test signs in on the stub
 * before launch, so start-up goes straight to home. The tests then read the cache through
 * CacheManager or overwrite it, to see when the app asks the server again.
 */
package com.example.watnient

import com.example.watnient.Harness.click
import com.example.watnient.Harness.hasTextNow
import com.example.watnient.Harness.waitForText
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.utils.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Home, log out and the content cache behind them. */
class HomeTest : AppTestBase() {

    /**
     * Recomputed on each use; the key for the channel list, built with no second argument.
     */
    private val channelsKey get() = CacheManager(Harness.context).getContentKey("channels", null)

    @Before
    fun signIn() {
        Harness.signIn(stub)
        launch()
        compose.waitForText("Live TV & Movies")
    }

    @Test
    fun homeShowsTheUserAndCountsAndOpensBothSections() {
        compose.waitForText("63+ Movies")
        compose.waitForText("10 Channels")
        assertTrue(compose.hasTextNow("Demo Viewer"))

        compose.click("Live TV")
        compose.waitForText("Categories")
        back()
        compose.click("Movies")
        compose.waitForText("Watch Movie")
    }

    @Test
    fun logoutLandsOnLoginKeepingTheUsername() {
        compose.waitForText("10 Channels")
        compose.click("Logout")
        compose.waitForText("Sign in")
        // One logout call reaches the server. It clears the token and empties the saved password,
        // but the username stays in the login form, and the channel cache entry is gone.
        assertEquals(1, requests("/api/auth/logout"))
        assertNull(WatniServerConfig.getAuthToken(Harness.context))
        assertEquals("", WatniServerConfig.getSavedPassword(Harness.context))
        assertTrue(compose.hasTextNow("demo"))
        assertNull(CacheManager(Harness.context).getCache(channelsKey))

        // Back from the login screen must not return to home.
        back()
        assertTrue(!compose.hasTextNow("Live TV & Movies"))
    }

    @Test
    fun channelListComesFromTheCacheUntilItExpires() {
        compose.waitForText("10 Channels")
        compose.click("Live TV")
        compose.waitForText("Racing Live")
        // The first opening fetches the list once and stores it.
        assertEquals(1, requests("/api/channels"))

        back()
        // A ttl of 0 stores an entry that has already expired, so the next opening must fetch
        // again and the count goes from 1 to 2.
        CacheManager(Harness.context).saveCache(channelsKey, "[]", ttl = 0)
        compose.click("Live TV")
        compose.waitForText("Racing Live")
        assertEquals(2, requests("/api/channels"))
    }
}
