/*
 * Each call returns the activity's default ViewModel factory, so the activity can be used as a
 * no-argument factory supplier.
 */
package com.example.VelaGen

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
