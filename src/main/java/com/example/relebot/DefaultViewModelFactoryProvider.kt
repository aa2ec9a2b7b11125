/*
 * Exposes the activity's default ViewModel factory as a function, reading it again on each call.
 */
package com.example.relebot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory by {
    activity.defaultViewModelProviderFactory
}
