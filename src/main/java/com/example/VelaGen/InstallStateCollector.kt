/*
 * Runs in a coroutine that watches the activity's install state. Whenever the state reports false,
 * it hides the install dialog; true values leave the dialog unchanged.
 */
package com.example.VelaGen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class InstallStateCollector(private val activity: MainActivity, private val installDialogShow: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.installStateFlow.collectLatest { installed ->
            if (!installed)
                installDialogShow.value = false
        }
    }
}
