/*
 * Click handler that closes the menu, then asks the view model's certificate repository to remove
 * the entry at the given index, passed as a one-element set.
 */
package com.pridator.anywhere.ui.settings

import androidx.compose.runtime.MutableState

import com.pridator.anywhere.viewmodel.VpnViewModel

internal class RemoveCertificateAction(
    private val viewModel: VpnViewModel,
    private val index: Int,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        viewModel.certificateRepository.removeAt(setOf(index))
    }
}
