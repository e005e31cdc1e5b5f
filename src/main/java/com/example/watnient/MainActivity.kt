/*
 * Hosts the app's Compose UI and routes TV remote key presses to whatever callbacks screens have
 * placed in the companion object. Keys are intercepted only while currentPlayerView is non-null;
 * otherwise they go to the default activity handling. WatniEntApp picks the first route by
 * checking the stored login, validating the token, retrying with saved credentials, and finally
 * asking public settings whether free channels are enabled. It renders nothing until that chain
 * settles. Channel and movie screens pass the title and stream URL to the player route as URL-safe
 * Base64 path segments, which that route decodes before building VideoPlayerScreen.
 */
package com.example.watnient

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.ui.PlayerView
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.watnient.api.WatniApiService
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.ui.screens.FreeChannelsScreen
import com.example.watnient.ui.screens.LiveTVScreen
import com.example.watnient.ui.screens.LoginScreen
import com.example.watnient.ui.screens.MoviesScreen
import com.example.watnient.ui.screens.VideoPlayerScreen
import com.example.watnient.ui.screens.WatniHomeScreen
import com.example.watnient.ui.theme.LocalViewMode
import com.example.watnient.ui.theme.WatniEntTheme
import com.example.watnient.ui.theme.getDefaultViewMode

class MainActivity : ComponentActivity() {

    /**
     * Process-wide mutable state shared between the activity and screens. A callback left set
     * keeps being invoked by onKeyDown until it is replaced or set to null.
     */
    companion object {
        // Static references for global access
        var currentPlayerView: PlayerView? = null
        var onShowControlsRequested: (() -> Unit)? = null
        /**
         * onKeyDown only reads this flag. It decides whether a D-pad or Enter press reveals the
         * controls or passes through to them.
         */
        var isControlsVisible = false
        /**
         * Receives the digit 0 to 9 for a number key.
         */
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

    /**
     * Each handled branch returns true and consumes the key even when its callback is null, so
     * while a player view is set those keys never reach default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (currentPlayerView != null) {
            when (keyCode) {
                // 0-9 number keys
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9 -> {
                    // KEYCODE_0 through KEYCODE_9 are consecutive constants, so subtracting
                    // KEYCODE_0 turns KEYCODE_7 into 7.
                    val number = keyCode - KeyEvent.KEYCODE_0
                    onNumberKeyPressed?.invoke(number)
                    return true
                }

                // Channel up/down buttons - handle both variants
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    onChannelUpPressed?.invoke()
                    return true
                }

                KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    onChannelDownPressed?.invoke()
                    return true
                }

                // Info button - handle both KEYCODE_INFO and KEYCODE_GUIDE
                KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE -> {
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
                    // While the controls are hidden, the first navigation press only shows them
                    // and is consumed, so it does not also move focus or activate a control. Once
                    // they are visible, the key falls through to super.
                    if (!isControlsVisible) {
                        onShowControlsRequested?.invoke()
                        return true
                    }
                    // Allow controls to handle the key when visible
                }
            }
        }
        // Reached for unmatched keys, when no player view is set, and for navigation keys while
        // the controls are visible.
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The view mode is computed once from this activity when content is set, and screens
            // read it through LocalViewMode.
            CompositionLocalProvider(LocalViewMode provides getDefaultViewMode(this)) {
                WatniEntTheme { WatniEntApp() }
            }
        }
    }
}

/**
 * Root composable that resolves authentication before building the navigation graph with the
 * chosen start route.
 */
@Composable
fun WatniEntApp() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps a single service instance across recompositions.
    val apiService = remember { WatniApiService(context) }

    // Determine start destination based on login state
    var startDestination by remember { mutableStateOf<String?>(null) }
    var authChecked by remember { mutableStateOf(false) }

    // Keyed on Unit, so the auth chain starts once when this composable enters composition. The
    // callbacks then write state that triggers recomposition.
    LaunchedEffect(Unit) {
        // Every leaf of this decision tree sets both startDestination and authChecked, so the
        // guard below opens on any outcome.
        if (apiService.isLoggedIn()) {
            // Validate the stored token is still valid
            apiService.validateToken { result ->
                result.onSuccess {
                    startDestination = "home"
                    authChecked = true
                }
                result.onFailure {
                    // Token invalid - try saved credentials, else go to login or free channels
                    val username = WatniServerConfig.getSavedUsername(context)
                    val password = WatniServerConfig.getSavedPassword(context)
                    // If either saved value is blank, the re-login attempt is skipped and only the
                    // free-channels check is made.
                    if (username.isNotBlank() && password.isNotBlank()) {
                        // Auto re-login with saved credentials
                        apiService.login(username, password, true) { loginResult ->
                            loginResult.onSuccess {
                                startDestination = "home"
                                authChecked = true
                            }
                            loginResult.onFailure {
                                // Re-login failed - check free channels
                                apiService.getPublicSettings { settingsResult ->
                                    settingsResult.onSuccess { isEnabled ->
                                        startDestination = if (isEnabled) "free_channels" else "login"
                                        authChecked = true
                                    }
                                    // If the settings request fails, the app falls back to the
                                    // login screen.
                                    settingsResult.onFailure {
                                        startDestination = "login"
                                        authChecked = true
                                    }
                                }
                            }
                        }
                    } else {
                        // No saved credentials - check if free channels enabled
                        apiService.getPublicSettings { settingsResult ->
                            settingsResult.onSuccess { isEnabled ->
                                startDestination = if (isEnabled) "free_channels" else "login"
                                authChecked = true
                            }
                            settingsResult.onFailure {
                                startDestination = "login"
                                authChecked = true
                            }
                        }
                    }
                }
            }
        } else {
            // Not logged in - check if free channels mode is enabled
            apiService.getPublicSettings { settingsResult ->
                settingsResult.onSuccess { isEnabled ->
                    startDestination = if (isEnabled) "free_channels" else "login"
                    authChecked = true
                }
                // The settings failure is handled the same way on the not-logged-in path.
                settingsResult.onFailure {
                    startDestination = "login"
                    authChecked = true
                }
            }
        }
    }

    // Nothing to show until the auth state is known
    if (!authChecked || startDestination == null) return

    // The guard above guarantees a non-null value here.
    NavHost(navController = navController, startDestination = startDestination!!) {
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate("home") {
                        // popUpTo(0) with inclusive clears the whole back stack, so Back from home
                        // cannot return to login.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onOpenFreeChannels = {
                    navController.navigate("free_channels")
                }
            )
        }

        composable("free_channels") {
            FreeChannelsScreen(
                onChannelClick = { channelId, channelName, streamUrl ->
                    val encodedTitle = android.util.Base64.encodeToString(channelName.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    val encodedUrl = android.util.Base64.encodeToString(streamUrl.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    navController.navigate("player/$encodedTitle/$encodedUrl/live")
                },
                onBack = {
                    navController.popBackStack()
                },
                onLoginRequired = {
                    navController.navigate("login")
                }
            )
        }

        composable("home") {
            WatniHomeScreen(
                onLiveTVClick = {
                    navController.navigate("live_tv")
                },
                onMoviesClick = {
                    navController.navigate("movies")
                },
                onLogout = {
                    // Log out on the server first
                    apiService.logout {
                        // Navigate to login after logout
                        navController.navigate("login") {
                            // The back stack is cleared again so Back cannot reopen home after
                            // logout.
                            popUpTo(0) { inclusive = true }
                        }
                    }
                }
            )
        }

        composable("live_tv") {
            LiveTVScreen(
                onChannelClick = { channelId, channelName, streamUrl ->
                    val encodedTitle = android.util.Base64.encodeToString(channelName.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    val encodedUrl = android.util.Base64.encodeToString(streamUrl.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    navController.navigate("player/$encodedTitle/$encodedUrl/live")
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable("movies") {
            MoviesScreen(
                onMovieClick = { movieId, movieTitle, streamUrl, contentSource ->
                    // Encode streamUrl to handle special characters in URLs
                    val encodedTitle = android.util.Base64.encodeToString(movieTitle.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    val encodedUrl = android.util.Base64.encodeToString(streamUrl.toByteArray(Charsets.UTF_8), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                    navController.navigate("player/$encodedTitle/$encodedUrl/$contentSource")
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(
            route = "player/{title}/{streamUrl}/{source}",
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("streamUrl") { type = NavType.StringType },
                navArgument("source") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val titleEncoded = backStackEntry.arguments?.getString("title") ?: ""
            val streamUrlEncoded = backStackEntry.arguments?.getString("streamUrl") ?: ""
            // Missing arguments become an empty string, which decodes to an empty title or URL,
            // and the source defaults to "unknown".
            val source = backStackEntry.arguments?.getString("source") ?: "unknown"

            // Decode the URL-safe Base64 route arguments
            val title = String(android.util.Base64.decode(titleEncoded, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP))

            val streamUrl = String(android.util.Base64.decode(streamUrlEncoded, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP))

            // onBack pops to whichever list screen navigated here.
            VideoPlayerScreen(
                title = title,
                streamUrl = streamUrl,
                contentSource = source,
                onBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
