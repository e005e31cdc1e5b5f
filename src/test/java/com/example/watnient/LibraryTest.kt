/*
 * Exercises the Live TV category list and the paged Movies screen while signed in. The Movies
 * tests scroll to the end of the first 50-item page to make page 2 load. They use the stub's
 * per-prefix delays to check that a late answer for an earlier choice does not overwrite the
 * screen.
 */
package com.example.watnient

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import com.example.watnient.Harness.click
import com.example.watnient.Harness.hasTextNow
import com.example.watnient.Harness.screenTexts
import com.example.watnient.Harness.waitForText
import com.example.watnient.Harness.waitRunning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Live TV and Movies, signed in. */
class LibraryTest : AppTestBase() {

    @Before
    fun signIn() {
        Harness.signIn(stub)
        launch()
    }

    @Test
    fun liveTvOrdersCategoriesByCountAndWatchesTheChosenChannel() {
        compose.click("Live TV")
        compose.waitForText("1 channels")
        val texts = compose.screenTexts()
        // Screen positions of each count label. If the positions are already in ascending order,
        // the categories appear with the largest count first.
        val order = listOf("4 channels", "3 channels", "2 channels", "1 channels").map { texts.indexOf(it) }
        assertEquals(order.sorted(), order)
        // The text just before a count is its category name, so Sports is the category with 4
        // channels.
        assertEquals("Sports", texts[texts.indexOf("4 channels") - 1])

        compose.click("Kids")
        compose.waitForText("Little Learners")
        // After Kids is chosen, channels from other categories are not listed.
        assertFalse(compose.hasTextNow("Goal TV"))
        compose.click("► WATCH")
        // waitRunning lets the looper run, so the player's threads can reach the stub and open
        // channel 8's stream.
        compose.waitRunning { requests("/stream-ts/8") > 0 }
        compose.waitRunning { MainActivity.currentPlayerView != null }
    }

    @Test
    fun moviesPageNarrowLoadMoreAndWatch() {
        compose.click("Movies")
        compose.waitForText("Page 1 / 2")
        assertTrue(compose.hasTextNow("63 movies"))

        // Index 49 is the last item of a 50-item first page. Reaching it should load page 2 with
        // that exact query.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("The Crimson Signal")))
            .performScrollToIndex(49)
        compose.waitForText("Page 2 / 2")
        assertEquals(1, requests("/api/movies?page=2&per_page=50"))

        compose.click("Comedy")
        compose.waitForText("13 movies")
        // Choosing a category starts again at page 1 with the category in the query. With 13
        // matches there is one page, and the page indicator is not shown.
        assertEquals(1, requests("/api/movies?page=1&per_page=50&category=Comedy"))
        assertFalse(compose.hasTextNow("Page 1 /"))

        compose.click("Watch Movie")
        compose.waitRunning { MainActivity.currentPlayerView != null }
        assertEquals(1, requests("/api/movies/m001/stream"))
    }

    @Test
    fun slowAnswersForAnEarlierCategoryLeaveTheNewOneAlone() {
        compose.click("Movies")
        compose.waitForText("Page 1 / 2")
        // Delays match by prefix, so the page-2 answer arrives 1.5 s late.
        stub.delays["/api/movies?page=2"] = 1500
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("The Crimson Signal")))
            .performScrollToIndex(49)
        // Comedy's answer is also delayed. Sci-Fi is chosen right away and answers at once with 12
        // movies.
        stub.delays["/api/movies?page=1&per_page=50&category=Comedy"] = 1500
        compose.click("Comedy")
        compose.click("Sci-Fi")
        compose.waitForText("12 movies")

        // Waits 2.5 s of wall time, past both delayed answers. Neither late answer may replace
        // Sci-Fi's count or bring back page 2.
        val answered = System.currentTimeMillis() + 2500
        compose.waitRunning { System.currentTimeMillis() > answered }
        assertTrue(compose.hasTextNow("12 movies"))
        assertFalse(compose.hasTextNow("Page 2 / 2"))
    }
}
