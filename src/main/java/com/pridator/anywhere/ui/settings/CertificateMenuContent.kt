/*
 * Fills a dropdown menu with two entries for one certificate: copy its fingerprint and remove it.
 * Both handlers set the shared showMenu flag to false before acting, so the menu closes whichever
 * entry is picked.
 */
package com.pridator.anywhere.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pridator.anywhere.viewmodel.VpnViewModel

// Context menu entries for a trusted certificate: copy its fingerprint or remove it.
@Composable
internal fun ColumnScope.CertificateMenuContent(
    context: Context,
    fingerprint: String,
    viewModel: VpnViewModel,
    index: Int,
    showMenu: MutableState<Boolean>
) {
    // Keyed on context and fingerprint, this handler is rebuilt only when one of them changes.
    DropdownMenuItem(
        text = { Text("Copy Fingerprint") },
        onClick = remember(context, fingerprint) { CopyFingerprintAction(context, fingerprint, showMenu) },
        leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) }
    )
    // Keyed on viewModel and index, so a row whose position changes after a removal gets a fresh
    // handler for its new index.
    DropdownMenuItem(
        text = { Text("Remove") },
        onClick = remember(viewModel, index) { RemoveCertificateAction(viewModel, index, showMenu) },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
    )
}
