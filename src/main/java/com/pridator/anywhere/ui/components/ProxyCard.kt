/*
 * Renders one proxy configuration as a row: a text column with the name, a check mark when
 * selected, the host and port, and a dotted line of protocol labels, beside a latency badge on the
 * right. ProxyCardContent builds the row and passes its latency value to LatencyBadge, which picks
 * a spinner, a colored millisecond figure or a status word from the LatencyResult type. Neither
 * function keeps state, so everything shown comes from the arguments at each recomposition.
 */
package com.pridator.anywhere.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.pridator.anywhere.R
import com.pridator.anywhere.data.model.ProxyConfiguration
import com.pridator.anywhere.data.network.LatencyResult

@Composable
fun ProxyCardContent(configuration: ProxyConfiguration, isSelected: Boolean, latency: LatencyResult?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes this column take whatever width the badge leaves, which keeps the badge
        // against the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = configuration.name, style = MaterialTheme.typography.bodyLarge)
                if (isSelected) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "\u2713",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // With maxLines set to 1, a long host stays on one line instead of growing the row's
            // height.
            Text(
                text = "${configuration.serverAddress}:${configuration.serverPort}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            Row(verticalAlignment = Alignment.Top) {
                // The 0.7 alpha dims this label line below the address line above it.
                val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                val style = MaterialTheme.typography.labelSmall
                Text(configuration.outboundProtocol.displayName, style = style, color = color)
                Text(" \u00b7 ", style = style, color = color)
                Text(configuration.transport.uppercase(), style = style, color = color)
                val security = configuration.security.uppercase()
                // Security is upper-cased before the check, so "none" in any case hides this part,
                // while any other value, empty included, appears after a separator.
                if (security != "NONE") {
                    Text(" \u00b7 ", style = style, color = color)
                    Text(security, style = style, color = color)
                }
                val flow = configuration.flow
                // The match ignores case and looks for a substring, so any flow containing
                // "vision" shows the fixed label "Vision", and a null flow adds nothing.
                if (flow != null && flow.contains("vision", ignoreCase = true)) {
                    Text(" \u00b7 ", style = style, color = color)
                    Text("Vision", style = style, color = color)
                }
            }
        }
        LatencyBadge(latency = latency)
    }
}

@Composable
fun LatencyBadge(latency: LatencyResult?, modifier: Modifier = Modifier) {
    // Testing gets a 20 dp spinner, Insecure and Failed get a plain word in the muted color, and
    // Success gets a colored figure.
    when (latency) {
        is LatencyResult.Testing -> CircularProgressIndicator(
            modifier = modifier.width(20.dp),
            strokeWidth = 2.dp,
        )

        is LatencyResult.Success -> {
            // Thresholds are exclusive upper bounds, so 299 ms is green, 300 to 599 ms is orange
            // and 600 ms or more is red; for example, 450 ms is orange.
            val color = when {
                latency.ms < 300 -> Color(0xFF4CAF50)
                latency.ms < 600 -> Color(0xFFFF9800)
                else -> Color(0xFFF44336)
            }
            // The monospace font gives every digit the same width, so the badge keeps a steadier
            // size as values change.
            Text(
                text = stringResource(R.string.latency_ms, latency.ms),
                modifier = modifier,
                color = color,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        is LatencyResult.Insecure -> Text(
            text = stringResource(R.string.insecure),
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        is LatencyResult.Failed -> Text(
            text = stringResource(R.string.timeout),
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // A null latency draws nothing, which leaves the row without a badge.
        null -> {}
    }
}
