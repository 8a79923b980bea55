/*
 * Click handler that hides a menu by setting its shared visibility flag to false.
 */
package com.pridator.anywhere.ui.settings

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMenu.value = false }
}
