/*
 * Reads allowInsecure, the trusted fingerprints and the white-list status from the view model and
 * renders them in one LazyColumn. The allow-insecure row toggles as a whole: its toggleable
 * modifier calls setAllowInsecure, and the Switch only displays the value. Fingerprints are listed
 * by position, and each row has its own long-press menu. A new fingerprint goes through
 * CertificateRepository.add, whose false result shows an invalid-input message. The white-list
 * check button is disabled while a check is running.
 */
package com.pridator.anywhere.ui.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pridator.anywhere.R
import com.pridator.anywhere.viewmodel.VpnViewModel

/** Allow insecure, the trusted certificate fingerprints, and the white-list check. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SettingsScreen(viewModel: VpnViewModel) {
    val context = LocalContext.current
    val allowInsecure by viewModel.allowInsecure.collectAsState()
    val fingerprints by viewModel.certificateRepository.fingerprints.collectAsState()
    val whitelistLoading by viewModel.whitelistLoading.collectAsState()
    val whitelistMessage by viewModel.whitelistMessage.collectAsState()
    var newFingerprint by remember { mutableStateOf("") }
    // Set when the last Add was rejected, and cleared by the next accepted one.
    var invalid by remember { mutableStateOf(false) }

    LazyColumn(modifier = Modifier.padding(16.dp)) {
        item {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.toggleable(value = allowInsecure, onValueChange = viewModel::setAllowInsecure),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.allow_insecure), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.allow_insecure_warning), style = MaterialTheme.typography.bodySmall)
                }
                // With onCheckedChange null the Switch is not interactive on its own, so taps
                // reach the row's toggleable and there is a single handler.
                Switch(checked = allowInsecure, onCheckedChange = null)
            }
            Text(stringResource(R.string.trusted_certificates), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            if (fingerprints.isEmpty()) Text(stringResource(R.string.no_trusted_certificates))
        }
        // Items are addressed by position. The key lambda falls back to the bare index whenever
        // the key lookup gives null.
        items(
            count = fingerprints.size,
            key = ItemsIndexedKey({ index, fingerprint -> "$index:$fingerprint" }, fingerprints).let { key -> { index -> key(index) ?: index } },
            contentType = ItemsIndexedContentType(fingerprints),
        ) { index ->
            val fingerprint = fingerprints[index]
            // Each row remembers its own menu flag, so one row's menu opens independently of the
            // others. The same flag is handed to the long-press action and to the menu's dismiss
            // handler.
            val showMenu = remember { mutableStateOf(false) }
            Box {
                Text(
                    fingerprint,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().combinedClickable(onClick = NoOpAction, onLongClick = OpenMenuAction(showMenu)).padding(vertical = 8.dp),
                )
                // The menu is shown while this row's flag is true. Its content receives both the
                // row index and the fingerprint text.
                DropdownMenu(expanded = showMenu.value, onDismissRequest = CloseMenuAction(showMenu)) {
                    CertificateMenuContent(context, fingerprint, viewModel, index, showMenu)
                }
            }
        }
        item {
            OutlinedTextField(
                value = newFingerprint,
                onValueChange = { newFingerprint = it },
                label = { Text(stringResource(R.string.sha256_fingerprint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // add rejects anything that is not 64 hex digits after normalizing. The field is
            // cleared only on success, so a bad entry stays there to be corrected.
            Button(onClick = {
                invalid = !viewModel.certificateRepository.add(newFingerprint)
                if (!invalid) newFingerprint = ""
            }) { Text(stringResource(R.string.add)) }
            if (invalid) Text(stringResource(R.string.invalid_fingerprint), color = MaterialTheme.colorScheme.error)
        }
        item {
            Text(stringResource(R.string.white_lists), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            // Disabled while whitelistLoading is true, so this button cannot start a second check
            // during a running one.
            Button(onClick = { viewModel.checkWhitelists() }, enabled = !whitelistLoading) { Text(stringResource(R.string.check_white_lists)) }
            if (whitelistLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The result of the last check, shown once the view model sets it.
            whitelistMessage?.let { Text(it) }
        }
    }
}
