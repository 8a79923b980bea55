/*
 * Click handler that shows a menu by setting its shared visibility flag to true.
 */
package com.pridator.anywhere.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMenu.value = true }
}
