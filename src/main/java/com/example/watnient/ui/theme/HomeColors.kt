package com.example.watnient.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Color palette for the home screen.
 * Dark backgrounds with vibrant accents.
 */
object HomeColors {
    // Background gradients
    val background = Color(0xFF0F1115)           // Main background
    val backgroundDark = Color(0xFF0A0C0F)       // Deeper dark
    val surface = Color(0xFF1A1D23)              // Card surfaces
    /**
     * The glass tones are white at low alpha, so the colour shown depends on whatever is drawn
     * beneath.
     */
    val cardGlass = Color.White.copy(alpha = 0.08f)  // Frosted glass
    val cardGlassHover = Color.White.copy(alpha = 0.12f)

    // Focus state - Bright gold/yellow for visibility
    val focusGold = Color(0xFFFFD700)
    /**
     * The black outer and white inner borders contrast with either a light or a dark card, so
     * focus stays visible on both.
     */
    val focusBorderOuter = Color(0xFF000000)     // Black outer border
    val focusBorderInner = Color(0xFFFFFFFF)     // White inner border
    val focusGlow = Color(0xFFFFD700)
    
    // Accent colors
    val accentPurple = Color(0xFFBB86FC)
    val accentCyan = Color(0xFF03DAC6)
    val accentPink = Color(0xFFFF6B9D)
    
    // Status colors
    val statusActive = Color(0xFF4CAF50)
    val statusWarning = Color(0xFFFFC107)
    val statusExpired = Color(0xFFFF5252)
    val statusTrial = Color(0xFF2196F3)
    
    // Text colors
    val textPrimary = Color.White
    val textSecondary = Color.White.copy(alpha = 0.7f)
    val textMuted = Color.White.copy(alpha = 0.5f)
    val textDisabled = Color.White.copy(alpha = 0.3f)
    /**
     * Focused items sit on gold, where white text would be hard to read.
     */
    val textOnFocus = Color.Black               // Black text on gold background
    
    // Section-specific gradient pairs (start, end)
    val gradientLiveTV = listOf(Color(0xFFF093FB), Color(0xFFF5576C))
    /**
     * Each gradient list holds exactly two stops, start then end, ready to pass to cardGradient.
     */
    val gradientMovies = listOf(Color(0xFF4FACFE), Color(0xFF00F2FE))
    val gradientSeries = listOf(Color(0xFF43E97B), Color(0xFF38F9D7))
    val gradientFavorites = listOf(Color(0xFFFFC107), Color(0xFFFF6F00))
    
    // Card gradient for glass effect
    fun cardGradient(colors: List<Color>) = Brush.linearGradient(
        colors = colors
    )
    
    // Glass border gradient
    val glassBorderGradient = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.3f),
            Color.White.copy(alpha = 0.1f),
            Color.Transparent
        )
    )
    
    // Highlight for glass cards
    val glassHighlight = Color.White.copy(alpha = 0.15f)
    
    // Progress indicator colors
    val progressBackground = Color.White.copy(alpha = 0.2f)
    /**
     * Progress reuses the accent and status colours, so changing accentCyan or statusActive also
     * changes progress bars.
     */
    val progressFill = accentCyan
    val progressComplete = statusActive
}
