/*
 * Exposes the activity's ViewModelStore as a function evaluated on each call.
 */
package com.example.relebot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore by {
    activity.viewModelStore
}
