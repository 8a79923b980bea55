/*
 * Click handler that closes the menu, then puts the fingerprint on the system clipboard as plain
 * text labelled "fingerprint".
 */
package com.pridator.anywhere.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

internal class CopyFingerprintAction(
    private val context: Context,
    private val fingerprint: String,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden first, so it closes even if the clipboard call throws.
        showMenu.value = false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("fingerprint", fingerprint))
    }
}
