/*
 * Supplies ViewModel creation extras: the given producer's result if a producer exists, otherwise
 * the activity's defaults, evaluated again on every call.
 */
package com.example.relebot

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val creationExtrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras by {
    creationExtrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
