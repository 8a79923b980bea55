/*
 * Draws a circular power toggle whose look follows the caller's connection state: connected shows
 * a cyan-tinted shadow, a translucent white face and white content, otherwise a faint dark shadow
 * on a theme surface colour. The button keeps no state of its own, so every visual change comes
 * from recomposing with new isConnected, isTransitioning and enabled values, and taps go back
 * through onClick.
 */
package com.pridator.anywhere.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PowerButton(
    isConnected: Boolean,
    isTransitioning: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Colour and elevation share one 600 ms tween, so the shadow's tint and depth move together;
    // connecting, for example, raises elevation from 8 dp to 24 dp while the tint fades in.
    val shadowColor by animateColorAsState(
        targetValue = if (isConnected) Color.Cyan.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.08f),
        animationSpec = tween(durationMillis = 600),
        label = "shadowColor"
    )
    val shadowElevation by animateDpAsState(
        targetValue = if (isConnected) 24.dp else 8.dp,
        animationSpec = tween(durationMillis = 600),
        label = "shadowElevation"
    )

    // The 160 dp box is 20 dp wider than the 140 dp surface, leaving a 10 dp margin on each side
    // around the circle.
    Box(
        modifier = modifier.size(160.dp),
        contentAlignment = Alignment.Center
    ) {
        // With enabled false the surface ignores taps, but its colours still follow isConnected.
        Surface(
            onClick = onClick,
            modifier = Modifier
                .size(140.dp)
                .shadow(elevation = shadowElevation, shape = CircleShape, ambientColor = shadowColor, spotColor = shadowColor),
            shape = CircleShape,
            color = if (isConnected) Color.White.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceContainerHigh,
            enabled = enabled
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A transition overrides the icon, and the spinner uses the same 44 dp size, so
                // the content area keeps its size when switching.
                if (isTransitioning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(44.dp),
                        color = if (isConnected) Color.White else MaterialTheme.colorScheme.primary,
                        strokeWidth = 3.dp
                    )
                } else {
                    // With a null contentDescription the icon gives accessibility services no
                    // label of its own.
                    Icon(
                        Icons.Filled.PowerSettingsNew,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = if (isConnected) Color.White else MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
