/*
 * Hosts the Compose UI: the activity obtains one VpnViewModel scoped to itself and hands it to
 * AppNavigation inside a MaterialTheme.
 */
package com.pridator.anywhere

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.pridator.anywhere.ui.navigation.AppNavigation
import com.pridator.anywhere.viewmodel.VpnViewModel

class MainActivity : ComponentActivity() {
    /**
     * by viewModels() returns the same instance across configuration changes, so its state
     * survives onCreate running again.
     */
    private val viewModel: VpnViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppNavigation(viewModel) } }
    }
}
