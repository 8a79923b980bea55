/*
 * Shows the saved chains and an editor for a new one, reading chains, configurations, the
 * selection and the chain latencies from the view model. Hops are picked by toggling one chip per
 * configuration, and the order of taps becomes the hop order, first hop first. Save passes the
 * name and hops to addChain. On success it clears the editor; on refusal it shows the
 * minimum-proxies message. The editor state uses plain remember, so it is lost when the screen
 * leaves composition.
 */
package com.pridator.anywhere.ui.proxy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridator.anywhere.R
import com.pridator.anywhere.ui.components.LatencyBadge
import com.pridator.anywhere.viewmodel.VpnViewModel
import java.util.UUID

/** The chains with their hops and latency; a tap selects one. Below, a new chain is put together hop by hop. */
@Composable
fun ChainListScreen(viewModel: VpnViewModel) {
    val chains by viewModel.chains.collectAsState()
    val configurations by viewModel.configurations.collectAsState()
    val selectedId by viewModel.selectedId.collectAsState()
    val latencies by viewModel.chainLatencyResults.collectAsState()
    var name by remember { mutableStateOf("") }
    var hops by remember { mutableStateOf(listOf<UUID>()) }
    // Set when addChain refused the last save, and cleared by the next successful one.
    var refused by remember { mutableStateOf(false) }
    // Id-to-name lookup for labelling hops, rebuilt on every recomposition.
    val names = configurations.associate { it.id to it.name }

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            // Disabled while there are no chains to test.
            Button(onClick = { viewModel.testAllChains() }, enabled = chains.isNotEmpty()) { Text(stringResource(R.string.test_all)) }
            if (chains.isEmpty()) Text(stringResource(R.string.no_chains))
        }
        items(chains, key = { it.id }) { chain ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { viewModel.select(chain.id) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A check mark after the name marks the selected chain.
                    Text(if (chain.id == selectedId) "${chain.name} \u2713" else chain.name, style = MaterialTheme.typography.bodyLarge)
                    // Hops are joined with arrows, first hop first. An id not found among the
                    // configurations shows as "?".
                    Text(chain.proxyIds.joinToString(" \u2192 ") { names[it] ?: "?" }, style = MaterialTheme.typography.bodySmall)
                }
                // latencies may have no entry for this chain, in which case null is passed.
                LatencyBadge(latency = latencies[chain.id])
            }
        }
        item {
            Text(stringResource(R.string.new_chain), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.chain_name)) }, singleLine = true)
        }
        // The "hop-" prefix keeps these keys distinct from the chain-id keys used in the same
        // LazyColumn.
        items(configurations, key = { "hop-${it.id}" }) { configuration ->
            val position = hops.indexOf(configuration.id)
            // position is the chip's place in hops, or -1. Removing a hop moves every later hop up
            // one, so removing A from A, B, C makes B the first hop. A proxy can appear at most
            // once, because a selected chip is only ever removed.
            FilterChip(
                selected = position >= 0,
                onClick = { hops = if (position >= 0) hops - configuration.id else hops + configuration.id },
                label = { Text(if (position >= 0) "${position + 1}. ${configuration.name}" else configuration.name) },
            )
        }
        item {
            // The name and hops are cleared only on success, so after a refusal the user can
            // adjust the selection and save again.
            Button(onClick = {
                refused = !viewModel.addChain(name, hops)
                if (!refused) {
                    name = ""
                    hops = emptyList()
                }
            }) { Text(stringResource(R.string.save)) }
            if (refused) Text(stringResource(R.string.chain_min_proxies), color = MaterialTheme.colorScheme.error)
        }
    }
}
