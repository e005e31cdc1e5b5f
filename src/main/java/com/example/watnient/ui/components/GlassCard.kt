/*
 * Four composables draw rounded card surfaces in the app's glass style. GlassCard and
 * GradientGlassCard are plain boxes that clip, fill and stroke a shape. QuickAccessGlassCard and
 * FeaturedGlassCard pass click and focus handling to UltraFocusBox and forward its focus flag to
 * their content. Each reads LocalViewMode so HomeDimensions can choose the corner radius. Only the
 * first two cards let a caller-supplied shape replace that radius.
 */
package com.example.watnient.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.watnient.ui.theme.HomeColors
import com.example.watnient.ui.theme.HomeDimensions
import com.example.watnient.ui.theme.LocalViewMode

/**
 * A glass-morphism card with a translucent background and subtle border stroke.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    backgroundColor: Color = HomeColors.cardGlass,
    borderGradient: Brush = HomeColors.glassBorderGradient,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val viewMode = LocalViewMode.current
    // A caller's shape wins; only a null shape falls back to the view-mode radius. The same shape
    // is used for both clip and border, so the stroke follows the clipped edge.
    val cardShape = shape ?: RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // Clipping comes before background so the fill is cut to the corners. The border is drawn
    // last, on top of the fill.
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(backgroundColor)
            .border(borderWidth, borderGradient, cardShape),
        contentAlignment = Alignment.TopStart
    ) {
        // Content runs in BoxScope and starts at the top-start corner unless a child aligns
        // itself.
        content()
    }
}

/**
 * A prominent card with custom gradient colors.
 */
@Composable
fun GradientGlassCard(
    modifier: Modifier = Modifier,
    gradientColors: List<Color>,
    shape: Shape? = null,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val viewMode = LocalViewMode.current
    val cardShape = shape ?: RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // The fill blends gradientColors along the default linear-gradient direction. The border
    // ignores those colors and fades vertically from 40% white through 10% white to transparent.
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(Brush.linearGradient(gradientColors))
            .border(
                borderWidth,
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.4f),
                        Color.White.copy(alpha = 0.1f),
                        Color.Transparent
                    )
                ),
                cardShape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * A specialized card for quick access items.
 * Handles focus state and provides the standard quick access styling.
 */
@Composable
fun QuickAccessGlassCard(
    modifier: Modifier = Modifier,
    gradientColors: List<Color>,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    // This card has no shape parameter, so its radius always depends on the view mode.
    val cardShape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // UltraFocusBox receives the modifier, shape, enabled flag and click handler, and supplies
    // isFocused. When enabled is false, gradientColors are replaced by a gray gradient running
    // from 50% to 30% alpha.
    UltraFocusBox(
        modifier = modifier,
        shape = cardShape,
        enabled = enabled,
        onClick = onClick
    ) { isFocused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (enabled) Brush.linearGradient(gradientColors)
                    else Brush.linearGradient(
                        listOf(
                            Color.Gray.copy(alpha = 0.5f),
                            Color.Gray.copy(alpha = 0.3f)
                        )
                    )
                )
        ) {
            // isFocused is passed on unchanged so content can restyle itself when focused.
            content(isFocused)
        }
    }
}

/**
 * A specialized card for featured items.
 * Handles focus state and provides prominent styling.
 */
@Composable
fun FeaturedGlassCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    val viewMode = LocalViewMode.current
    val cardShape = RoundedCornerShape(HomeDimensions.cardCornerRadius(viewMode))

    // No enabled argument is passed, so UltraFocusBox's default applies. The inner box adds no
    // background, so the content must supply the visuals.
    UltraFocusBox(
        modifier = modifier,
        shape = cardShape,
        onClick = onClick
    ) { isFocused ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(cardShape)
        ) {
            content(isFocused)
        }
    }
}
