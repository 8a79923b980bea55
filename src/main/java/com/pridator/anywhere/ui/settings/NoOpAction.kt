/*
 * A single shared click handler that does nothing when invoked.
 */
package com.pridator.anywhere.ui.settings

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
