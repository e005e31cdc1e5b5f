package com.example.watnient.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import android.content.Context

// Layout tiers describe target UI sizing.
enum class ViewMode {
    COMPACT, // Narrow windows (<960 dp)
    TV       // Leanback devices, or windows >=960 dp wide
}

/**
 * With no provider above, readers get COMPACT.
 */
val LocalViewMode: ProvidableCompositionLocal<ViewMode> = compositionLocalOf { ViewMode.COMPACT }

// Determines the default view mode based on hardware characteristics.
fun getDefaultViewMode(context: Context): ViewMode {
    val displayMetrics = context.resources.displayMetrics
    // Pixels over density gives dp: 1920px at density 2.0 is 960dp, which selects TV.
    val widthDp = displayMetrics.widthPixels / displayMetrics.density
    val isTvDevice = context.packageManager.hasSystemFeature("android.software.leanback")
    
    // A leanback device is TV whatever its width.
    return if (isTvDevice) {
        ViewMode.TV
    } else if (widthDp >= 960f) {
        ViewMode.TV
    } else {
        ViewMode.COMPACT
    }
}

/**
 * This reads the local only; getDefaultViewMode is never called here.
 */
@Composable
fun rememberViewMode(): ViewMode = LocalViewMode.current
