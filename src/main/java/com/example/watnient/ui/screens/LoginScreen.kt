/*
 * Collects a username and password and signs in through WatniApiService.login, calling
 * onLoginSuccess once the server accepts them. The username field starts from the saved username;
 * the password field always starts empty. On entry the screen asks for the server's public
 * settings and shows a button to the free channels only when they report free channels as enabled.
 * While a sign-in is pending the login button is disabled and shows a spinner, and a failure shows
 * its reason under the fields.
 */
package com.example.watnient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.watnient.api.WatniApiService
import com.example.watnient.config.WatniServerConfig
import com.example.watnient.ui.components.GlassCard
import com.example.watnient.ui.components.UltraFocusBox
import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.ui.theme.HomeDimensions
import com.example.watnient.ui.theme.LocalViewMode

/**
 * Sign-in screen: username and password, and a way to the free channels when the server offers
 * them. The password is remembered so that a later start can sign in again by itself.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onOpenFreeChannels: () -> Unit
) {
    val context = LocalContext.current
    val viewMode = LocalViewMode.current
    // Remembered so each recomposition reuses one service instance.
    val apiService = remember { WatniApiService(context) }

    // Prefilled from WatniServerConfig, so a returning user only has to type the password.
    var username by remember { mutableStateOf(WatniServerConfig.getSavedUsername(context)) }
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Stays false unless the settings request succeeds with true, so a failed or still pending
    // request keeps the free channels button hidden.
    var freeChannelsEnabled by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failure leaves the flag false and shows no message.
        apiService.getPublicSettings { result ->
            result.onSuccess { freeChannelsEnabled = it }
        }
    }

    // Local to the composable, so each call from the button reads the current field values.
    fun login() {
        // isBlank also rejects fields made only of spaces, such as a username of three spaces,
        // before any request is sent.
        if (username.isBlank() || password.isBlank()) {
            errorMessage = "Enter your username and password"
            return
        }
        errorMessage = null
        // Disables the login button below, so a second tap cannot start a parallel sign-in while
        // this one is pending.
        isLoading = true
        // The username is sent trimmed but the password exactly as typed; remember is always true,
        // so a successful login also stores the password.
        apiService.login(username.trim(), password, true) { result ->
            isLoading = false
            result.onSuccess { onLoginSuccess() }
            // The message is the server's "error" text when it sent one, else "HTTP" plus the
            // status code, or the network error's own message; "Login failed" covers a failure
            // that carries no message.
            result.onFailure { errorMessage = it.message ?: "Login failed" }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeColors.background),
        contentAlignment = Alignment.Center
    ) {
        // The card is three card sizes wide for the current view mode, so it scales with the
        // layout.
        GlassCard(modifier = Modifier.width(HomeDimensions.cardSize(viewMode) * 3)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(HomeDimensions.screenPadding(viewMode)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(HomeDimensions.itemSpacing(viewMode))
            ) {
                Text(
                    text = "INTV",
                    style = MaterialTheme.typography.displaySmall,
                    color = HomeColors.focusGold,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Sign in",
                    color = HomeColors.textSecondary,
                    fontSize = HomeDimensions.bodyLarge(viewMode)
                )

                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )

                errorMessage?.let {
                    Text(text = it, color = HomeColors.statusExpired, fontSize = HomeDimensions.bodyMedium(viewMode))
                }

                // Disabled while loading, so taps do nothing until the login callback clears
                // isLoading.
                UltraFocusBox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    enabled = !isLoading,
                    onClick = { login() }
                ) {
                    // The fill switches to the glass colour while loading, so the gold spinner is
                    // not drawn on a gold fill.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(if (isLoading) HomeColors.cardGlass else HomeColors.focusGold),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = HomeColors.focusGold)
                        } else {
                            Text(text = "Login", color = HomeColors.textOnFocus, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Shown only after the server reported free channels as enabled. Unlike the login
                // button it has no enabled flag, so it still responds during a pending sign-in.
                if (freeChannelsEnabled) {
                    Spacer(modifier = Modifier.height(4.dp))
                    UltraFocusBox(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        onClick = onOpenFreeChannels
                    ) { isFocused ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(HomeColors.cardGlass),
                            contentAlignment = Alignment.Center
                        ) {
                            // The label turns gold while the button has focus, which is how the
                            // remote's position is shown.
                            Text(
                                text = "Watch Free Channels",
                                color = if (isFocused) HomeColors.focusGold else HomeColors.textPrimary
                            )
                        }
                    }
                }
            }
        }
    }
}
