/*
 * Wraps caller content in a Box that reacts to keyboard or D-pad focus by animating its scale,
 * border and shadow glow toward focused targets and back to neutral values. Each variant remembers
 * one MutableInteractionSource, reads focus from it as Compose state, and feeds that flag into
 * animated values that the Box modifier chain reads on recomposition. The two adaptive variants
 * take their metrics from HomeDimensions for the ViewMode in LocalViewMode, while
 * UltraFocusBoxCustom takes them as parameters. All three pass the focus flag to the content
 * lambda so children can restyle themselves.
 */
package com.example.watnient.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.ui.theme.HomeDimensions
import com.example.watnient.ui.theme.LocalViewMode

/**
 * Clickable focus box with animated scale, glow and double border.
 * Adapts to the current ViewMode.
 */
@Composable
fun UltraFocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    // Read on each composition, so a change in the provided ViewMode retargets the focus metrics
    // below.
    val viewMode = LocalViewMode.current
    // Remembered so the same source survives recomposition; a fresh source each time would drop
    // the collected focus state.
    val interactionSource = remember { MutableInteractionSource() }
    // Turns true on the focus interaction emitted by the focusable modifier below and false when
    // focus leaves.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Animation duration in milliseconds
    val animDuration = 200

    // Adaptive metrics
    val targetScale = if (isFocused && enabled) HomeDimensions.focusScale(viewMode) else 1f
    // Animates over 200 ms between 1f and the mode's focus scale; while disabled the target stays
    // 1f even if focused.
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(animDuration),
        label = "scale"
    )

    // Adaptive border
    val targetBorder = if (isFocused && enabled) HomeDimensions.focusBorderWidth(viewMode) else 0.dp
    // Width of the inner accent border, animating to 0.dp when unfocused so the gold stroke
    // disappears.
    val borderThickness by animateDpAsState(
        targetValue = targetBorder,
        animationSpec = tween(animDuration),
        label = "border"
    )

    // Adaptive glow
    val targetGlow = if (isFocused && enabled) HomeDimensions.focusGlowElevation(viewMode) else 0.dp
    // Drives the shadow elevation, which with gold ambient and spot colors shows as a glow around
    // the shape.
    val glowElevation by animateDpAsState(
        targetValue = targetGlow,
        animationSpec = tween(animDuration),
        label = "glow"
    )

    // Outer border — always 2.dp when focused
    val outerBorderWidth by animateDpAsState(
        targetValue = if (isFocused && enabled) 2.dp else 0.dp,
        animationSpec = tween(animDuration),
        label = "outerBorder"
    )

    // Scale comes before the borders and shadow so they grow with the box, and zIndex 10 draws the
    // focused box above siblings it now overlaps. The focusable and clickable share one
    // interaction source, so focus from either feeds isFocused. The outer border lies outside the
    // 2.dp padding and the inner border inside it, giving a double outline; the padding switches
    // at once while both border widths animate.
    Box(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .focusable(enabled = enabled, interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .shadow(
                elevation = glowElevation,
                shape = shape,
                ambientColor = HomeColors.focusGold,
                spotColor = HomeColors.focusGold
            )
            // Outer border (always 2.dp when focused)
            .border(
                border = BorderStroke(outerBorderWidth, HomeColors.focusBorderOuter),
                shape = shape
            )
            // Padding to create gap between borders
            .padding(if (isFocused && enabled) 2.dp else 0.dp)
            // Inner accent border (adaptive width)
            .border(
                border = BorderStroke(
                    borderThickness,
                    if (isFocused && enabled) HomeColors.focusGold else Color.Transparent
                ),
                shape = shape
            )
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Receives the raw focus flag, not combined with enabled.
        content(isFocused)
    }
}

/**
 * Focus box for non-clickable containers.
 * Adapts to the current ViewMode.
 */
@Composable
fun FocusableBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    // Shared only with focusable here, since this box has no click handling.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // No animation spec is given, so the default spring is used instead of the 200 ms tween above.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) HomeDimensions.focusScale(viewMode) else 1f,
        label = "scale"
    )

    // Same adaptive width as UltraFocusBox's inner border, but this box draws a single border and
    // no glow.
    val borderThickness by animateDpAsState(
        targetValue = if (isFocused) HomeDimensions.focusBorderWidth(viewMode) else 0.dp,
        label = "border"
    )

    // Without clickable or an enabled flag, this box can always take focus and only reports it to
    // the content.
    Box(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .focusable(interactionSource = interactionSource)
            .border(
                BorderStroke(
                    borderThickness,
                    if (isFocused) HomeColors.focusGold else Color.Transparent
                ),
                shape = shape
            )
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        content(isFocused)
    }
}

/**
 * Clickable focus box with customizable colors, scale, border and glow.
 * Use this when you need special colors.
 */
@Composable
fun UltraFocusBoxCustom(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    focusColor: Color = HomeColors.focusGold,
    glowColor: Color = HomeColors.focusGlow,
    enabled: Boolean = true,
    scaleOnFocus: Float = 1.15f,
    borderWidth: androidx.compose.ui.unit.Dp = 4.dp,
    glowElevation: androidx.compose.ui.unit.Dp = 16.dp,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // For example, scaleOnFocus 1.15f draws a focused 100.dp-wide box about 115.dp wide around its
    // centre, without changing its layout size.
    val scale by animateFloatAsState(
        targetValue = if (isFocused && enabled) scaleOnFocus else 1f,
        label = "scale"
    )

    val currentBorderWidth by animateDpAsState(
        targetValue = if (isFocused && enabled) borderWidth else 0.dp,
        label = "border"
    )

    // Glow elevation, tinted by glowColor in the shadow below rather than the fixed gold of
    // UltraFocusBox.
    val currentGlow by animateDpAsState(
        targetValue = if (isFocused && enabled) glowElevation else 0.dp,
        label = "glow"
    )

    // Same chain as UltraFocusBox minus the gap padding and inner border; the stroke always uses
    // focusColor and is hidden only because its width animates to 0.dp.
    Box(
        modifier = modifier
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .focusable(enabled = enabled, interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .shadow(
                elevation = currentGlow,
                shape = shape,
                ambientColor = glowColor,
                spotColor = glowColor
            )
            .border(
                border = BorderStroke(currentBorderWidth, focusColor),
                shape = shape
            )
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Like UltraFocusBox, passes the focus flag unchanged by enabled.
        content(isFocused)
    }
}
