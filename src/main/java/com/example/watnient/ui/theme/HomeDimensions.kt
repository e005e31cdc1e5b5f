/*
 * Maps each ViewMode to fixed sizes for the home screen: padding, navigation bar, cards, focus
 * effects, text sizes, icons and spacing. Every function is an exhaustive when over ViewMode with
 * no else branch, so a new ViewMode constant stops compilation until each function handles it.
 * Nothing is shared or stored, and each result depends only on the mode passed in.
 */
package com.example.watnient.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object HomeDimensions {

    // ── Scaling Factor ──
    fun scaleFactor(mode: ViewMode): Float = when (mode) {
        ViewMode.COMPACT -> 1.0f
        // The TV values below are set by hand and are not computed from this factor: cards grow
        // from 140 to 180 dp, about 1.29 times, while screen padding doubles from 24 to 48 dp.
        ViewMode.TV -> 1.4f
    }

    // ── Screen Padding ──
    fun screenPadding(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 48.dp
    }

    // ── Navigation Bar ──
    fun navBarHeight(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 48.dp
        ViewMode.TV -> 64.dp
    }

    /**
     * Holds the same numbers as iconMedium, 24 and 32 dp, but the two are separate functions, so
     * changing one leaves the other as it is.
     */
    fun navIconSize(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    // ── Cards ──
    fun cardSize(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 140.dp
        ViewMode.TV -> 180.dp
    }

    fun cardGap(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 16.dp
        ViewMode.TV -> 24.dp
    }

    fun cardCornerRadius(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Focus Effects ──
    fun focusScale(mode: ViewMode): Float = when (mode) {
        ViewMode.COMPACT -> 1.1f
        ViewMode.TV -> 1.15f
    }

    fun focusBorderWidth(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 3.dp
        ViewMode.TV -> 4.dp
    }

    fun focusGlowElevation(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    // ── Typography ──
    fun titleLarge(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 22.sp
        ViewMode.TV -> 28.sp
    }

    fun titleMedium(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 18.sp
        ViewMode.TV -> 22.sp
    }

    fun bodyLarge(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 16.sp
        ViewMode.TV -> 18.sp
    }

    fun bodyMedium(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 14.sp
        ViewMode.TV -> 16.sp
    }

    fun bodySmall(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 12.sp
        ViewMode.TV -> 14.sp
    }

    fun labelSmall(mode: ViewMode): TextUnit = when (mode) {
        ViewMode.COMPACT -> 11.sp
        // On TV this equals bodySmall at 14 sp, so the smallest label is no smaller than small
        // body text there.
        ViewMode.TV -> 14.sp
    }

    // ── Icon Sizes ──
    fun iconSmall(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 16.dp
        ViewMode.TV -> 20.dp
    }

    fun iconMedium(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    fun iconLarge(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 40.dp
        ViewMode.TV -> 56.dp
    }

    // ── Spacing/Gaps ──
    fun sectionSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 24.dp
        ViewMode.TV -> 32.dp
    }

    fun itemSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    /**
     * Separate from cardGap: on compact, cardGap gives 16 dp and this gives 12 dp, so each must be
     * changed on its own.
     */
    fun cardSpacing(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }

    fun cardPadding(mode: ViewMode): Dp = when (mode) {
        ViewMode.COMPACT -> 12.dp
        ViewMode.TV -> 16.dp
    }
}
