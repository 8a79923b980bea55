/*
 * Lists every configuration in a LazyColumn and passes each one's selection flag and latency to
 * ProxyCardContent. The latency is null when the results map has no entry for that id. A tap on a
 * card selects that proxy through the view model. When the list is empty, the Test all button is
 * disabled and a placeholder text is shown above the empty list.
 */
package com.pridator.anywhere.ui.proxy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridator.anywhere.R
import com.pridator.anywhere.ui.components.ProxyCardContent
import com.pridator.anywhere.viewmodel.VpnViewModel

/** Every proxy with its latency; a tap selects one, Test all measures them all. */
@Composable
fun ProxyListScreen(viewModel: VpnViewModel) {
    val configurations by viewModel.configurations.collectAsState()
    val selectedId by viewModel.selectedId.collectAsState()
    val latencies by viewModel.latencyResults.collectAsState()
    Column(modifier = Modifier.padding(16.dp)) {
        // Starts measuring every configuration at once. Results arrive through latencyResults and
        // recompose the cards.
        Button(onClick = { viewModel.testAllProxies() }, enabled = configurations.isNotEmpty()) {
            Text(stringResource(R.string.test_all))
        }
        if (configurations.isEmpty()) Text(stringResource(R.string.no_proxies))
        LazyColumn {
            // Id keys keep each card attached to its proxy when the list changes. Duplicate ids
            // would make LazyColumn throw.
            items(configurations, key = { it.id }) { configuration ->
                ProxyCardContent(
                    configuration = configuration,
                    isSelected = configuration.id == selectedId,
                    latency = latencies[configuration.id],
                    modifier = Modifier.clickable { viewModel.select(configuration.id) },
                )
            }
        }
    }
}
