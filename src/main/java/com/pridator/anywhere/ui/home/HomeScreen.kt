/*
 * Draws the main screen from the view model's state flows, each collected as Compose state. A tap
 * on the power button disconnects when connected. Otherwise VpnService.prepare decides whether the
 * system consent dialog is needed, and the dialog is launched through an activity-result launcher
 * whose result either connects or reports the denial. The button stays disabled until a proxy or
 * chain id is selected. The key typed into the field is kept in saveable local state and is only
 * sent to the view model when Sign in is pressed.
 */
package com.pridator.anywhere.ui.home

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridator.anywhere.R
import com.pridator.anywhere.ui.components.PowerButton
import com.pridator.anywhere.viewmodel.VpnViewModel
import com.pridator.anywhere.vpn.VpnStatus

/** The power button and VPN status, the access key sign-in, the subscription and the notifications. */
@Composable
fun HomeScreen(viewModel: VpnViewModel, innerPadding: PaddingValues) {
    val context = LocalContext.current
    val vpnState by viewModel.vpnState.collectAsState()
    val selectedId by viewModel.selectedId.collectAsState()
    val subscription by viewModel.subscription.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    val message by viewModel.message.collectAsState()
    val token by viewModel.token.collectAsState()
    // Seeded once from the stored token. rememberSaveable keeps typed text across recreation, and
    // later token changes do not overwrite it.
    var key by rememberSaveable { mutableStateOf(viewModel.token.value.orEmpty()) }
    // Registered during composition so the result is delivered even after recreation. RESULT_OK
    // means the user accepted the VPN consent, and any other code counts as a denial.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) viewModel.connect() else viewModel.permissionDenied()
    }
    // Only CONNECTED counts as connected. CONNECTING and DISCONNECTING show the transitioning look
    // instead.
    val connected = vpnState.status == VpnStatus.CONNECTED

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // prepare returns null when consent was already given, so the ?: branch connects at
            // once. Otherwise the returned intent opens the consent dialog.
            PowerButton(
                isConnected = connected,
                isTransitioning = vpnState.status == VpnStatus.CONNECTING || vpnState.status == VpnStatus.DISCONNECTING,
                enabled = selectedId != null,
                onClick = {
                    if (connected) viewModel.disconnect()
                    else VpnService.prepare(context)?.let(permission::launch) ?: viewModel.connect()
                },
            )
            // The when is exhaustive over VpnStatus, so adding a status requires a string here.
            val status = when (vpnState.status) {
                VpnStatus.CONNECTED -> R.string.connected
                VpnStatus.CONNECTING -> R.string.connecting
                VpnStatus.DISCONNECTING -> R.string.disconnecting
                VpnStatus.DISCONNECTED -> R.string.disconnected
            }
            Text(stringResource(status), style = MaterialTheme.typography.titleMedium)
            // Shown for as long as the current VpnState carries an error. A new state without an
            // error clears it.
            vpnState.error?.let { Text(stringResource(R.string.vpn_error, it), color = MaterialTheme.colorScheme.error) }
        }
        item {
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                label = { Text(stringResource(R.string.access_key)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.signIn(key) }) { Text(stringResource(R.string.sign_in)) }
                // Refresh is offered only while a token is stored.
                if (token != null) OutlinedButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.refresh_keys)) }
            }
            // The view model's message appears in the error colour, below the sign-in controls.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // While there is no subscription, its block is left out of the list entirely.
        subscription?.let { sub ->
            item {
                Text(stringResource(R.string.subscription), style = MaterialTheme.typography.titleMedium)
                Text(sub.name)
                sub.subscriptionStatus?.let { Text(it) }
                sub.expiresAt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // Keyed by notification id so rows keep their identity when the list changes. Duplicate
        // ids would make LazyColumn throw.
        items(notifications, key = { it.id }) {
            Text(it.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.fillMaxWidth())
            Text(it.body, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
        }
    }
}
