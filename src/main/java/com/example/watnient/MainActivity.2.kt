package com.example.watnient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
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

@Composable
fun WatniEntApp() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps a single service instance across recompositions, so the startup check and the
    // logout call share the same client.
    val apiService = remember { WatniApiService(context) }

    // Determine start destination based on login state
    var startDestination by remember { mutableStateOf<String?>(null) }
    // authChecked and startDestination are always set together in every branch below. Each outcome
    // of the startup check ends in exactly one destination, and no branch can leave the screen
    // waiting forever.
    var authChecked by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Only a stored login is checked here. An existing token is then checked against the
        // server before home is trusted, so a stale token never opens home directly.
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
                    // A blank username or password skips the re-login attempt entirely and falls
                    // through to the free channels check. This avoids sending a login request that
                    // cannot succeed.
                    if (username.isNotBlank() && password.isNotBlank()) {
                        // Auto re-login with saved credentials
                        apiService.login(username, password, true) { loginResult ->
                            loginResult.onSuccess {
                                startDestination = "home"
                                authChecked = true
                            }
                            // A failed re-login is handled exactly like having no saved
                            // credentials. Free channels are offered if the server enables them,
                            // and login otherwise.
                            loginResult.onFailure {
                                // Re-login failed - check free channels
                                apiService.getPublicSettings { settingsResult ->
                                    settingsResult.onSuccess { isEnabled ->
                                        startDestination = if (isEnabled) "free_channels" else "login"
                                        authChecked = true
                                    }
                                    settingsResult.onFailure {
                                        // Any failure to read the public settings, such as a
                                        // network error, falls back to login rather than free
                                        // channels. The app never opens content when it cannot
                                        // confirm that free mode is on.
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
                settingsResult.onFailure {
                    startDestination = "login"
                    authChecked = true
                }
            }
        }
    }

    // Nothing to show until the auth state is known
    if (!authChecked || startDestination == null) return

    // The non-null assertion holds because the early return above runs whenever startDestination
    // is still null. startDestination is read only once, when the NavHost is first composed, so it
    // must be final before this point.
    NavHost(navController = navController, startDestination = startDestination!!) {
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate("home") {
                        // popUpTo(0) with inclusive clears the whole back stack. After logging in,
                        // pressing back cannot return to the login or free channels screens.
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
                onNavigateToLiveTV = {
                    navController.navigate("live_tv")
                },
                onNavigateToMovies = {
                    navController.navigate("movies")
                },
                onLogout = {
                    // Log out on the server first
                    apiService.logout {
                        // Navigate to login after logout
                        navController.navigate("login") {
                            // The stack is cleared only after the server logout callback runs.
                            // Pressing back from login cannot then reopen the home screen, the
                            // live TV screen or the movies screen.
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
            // The fallback "unknown" is passed on as the content source when the argument is
            // absent. An empty title or URL decodes to an empty string.
            val source = backStackEntry.arguments?.getString("source") ?: "unknown"

            // Decode the URL-safe Base64 route arguments
            val title = String(android.util.Base64.decode(titleEncoded, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP))

            // Both arguments are decoded with the same flags they were encoded with; standard
            // padded Base64 from elsewhere would not match URL_SAFE and would fail to decode. A
            // malformed segment makes decode throw IllegalArgumentException, which is not caught
            // here.
            val streamUrl = String(android.util.Base64.decode(streamUrlEncoded, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP))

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
