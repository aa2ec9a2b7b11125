package com.example.relebot.ui.dialog

import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref

// Deferred action of a socket block in the automation events dialog.
class AutomationEventsDialogControllerExternalSyntheticLambda14(
    val controller: AutomationEventsDialogController,
    val firstList: List<*>,
    val secondList: List<*>,
    val firstObjectRef: Ref.ObjectRef<*>,
    val secondObjectRef: Ref.ObjectRef<*>,
    val thirdList: List<*>,
    val intRef: Ref.IntRef,
    val booleanRef: Ref.BooleanRef,
    val thirdObjectRef: Ref.ObjectRef<*>,
    val dialog: AlertDialog,
    val shell: SocketDialogShell,
    val device: Device,
    val progressIndicator: LinearProgressIndicator
) : () -> Any? {
    /**
     * Captured values are passed on in constructor order, and the call's result is returned as is.
     */
    override fun invoke(): Any? {
        // Several arguments share a type (three List<*>, three Ref.ObjectRef<*>), so swapping them
        // still compiles but hands the wrong refs to the block.
        return AutomationEventsDialogController.showCreateSocketBlockLambda39(this.controller, this.firstList, this.secondList, this.firstObjectRef, this.secondObjectRef, this.thirdList, this.intRef, this.booleanRef, this.thirdObjectRef, this.dialog, this.shell, this.device, this.progressIndicator)
    }
}
