package com.example.relebot.ui.dialog

import android.widget.CheckBox
import com.example.relebot.Device
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.model.sanitizeContactHoldMinutes
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.service.DryContactsWrite

/** Флаги формы «События автоматизации»: сбор записи входов, признак изменений, SIR-патч. */
object AutomationEventsFlagsHelper {

    /**
     * The channel lists are read the same way the baseline is built on load (mode is 1 while the
     * channel's event flag is on, a missing action is 1), so an untouched form equals its baseline.
     */
    fun collectContactsWrite(
        socketControls: List<AutomationSocketControls>,
        contactChannels: List<ContactChannelUi>
    ): DryContactsWrite {
        val n = socketControls.size
        return DryContactsWrite(
            contactChannels.map { if (it.use) 1 else 0 },
            contactChannels.map { it.polarity },
            contactChannels.map { if (it.evt) 1 else it.mode },
            contactChannels.map { ch -> (0 until n).map { s -> if ((ch.actionBySocket.getOrNull(s) ?: 1) == 0) 0 else 1 } },
            contactChannels.map { if (it.evt) 1 else 0 },
            (0 until 3).map { ci -> socketControls.map { c -> if (c.cbContactEn.getOrNull(ci)?.isChecked == true) 1 else 0 } },
            contactChannels.map { ch -> (0 until n).map { s -> sanitizeContactHoldMinutes(ch.holdBySocket.getOrNull(s)) } }
        )
    }

    /**
     * Dirty means the WW patch built from the form against [baseline] would not be empty. Without a
     * baseline (nothing loaded) the form counts as clean.
     */
    fun isDirty(
        socketControls: List<AutomationSocketControls>,
        contactChannels: List<ContactChannelUi>,
        baseline: AutomationFlagsWwPatch.Baseline?
    ): Boolean {
        val base = baseline ?: return false
        fun col(pick: (AutomationSocketControls) -> CheckBox) = socketControls.map { if (pick(it).isChecked) 1 else 0 }
        val groups = SourceGroupFlags(
            socketControls.map { it.grpSchedule.wire() },
            socketControls.map { it.grpTemp.wire() },
            socketControls.map { it.grpHum.wire() },
            socketControls.map { it.grpLight.wire() },
            socketControls.map { it.grpMotion.wire() },
            (0 until 3).map { ci -> socketControls.map { it.grpContact.getOrNull(ci)?.wire() ?: 0 } }
        )
        return AutomationFlagsWwPatch.build(
            socketControls.size,
            col { it.cbTemp }, col { it.cbHum }, col { it.cbLight },
            col { it.cbTempEvt }, col { it.cbHumEvt }, col { it.cbLightEvt },
            col { it.cbOnce }, col { it.cbSchedule },
            base,
            col { it.cbMotion }, col { it.cbMotionEvt }, col { it.cbScheduleEvt }, col { it.cbOnceEvt },
            groups,
            collectContactsWrite(socketControls, contactChannels)
        ).length() > 0
    }

    // Строка SIR по колодкам: с формы, а для отсутствующих колодок — из базового состояния
    private fun sirRow(
        socketControls: List<AutomationSocketControls>,
        base: AutomationActFlags.State,
        row: Int,
        pick: (AutomationSocketControls) -> CheckBox
    ): MutableList<Int> =
        (0 until 5).map { s ->
            val c = socketControls.getOrNull(s)
            // Sockets that have no controls on the form keep their baseline SIR values. The
            // rebuilt row always spans 5 entries, so the patch does not clear them.
            if (c != null) {
                if (pick(c).isChecked) 1 else 0
            } else {
                base.sir.getOrNull(row)?.getOrElse(s) { 0 } ?: 0
            }
        }.toMutableList()

    /**
     * Sends the SIR rows of the form as an act patch against [baseline] (a missing baseline counts
     * as defaults) and returns the state the next comparison starts from. Row order: 0 schedule,
     * 1 once, 2 motion, 3 temp, 4 hum, 5 light.
     */
    suspend fun sendActSirPatch(
        host: MainActivityUiHost,
        device: Device,
        baseline: AutomationActFlags.State?,
        socketControls: List<AutomationSocketControls>,
        contactSirBoxes: List<List<CheckBox>>
    ): AutomationActFlags.State {
        val base = baseline ?: AutomationActFlags.State()
        val next = AutomationActFlags.State(
            base.pod,
            base.msg,
            listOf(
                sirRow(socketControls, base, 0) { it.cbScheduleSir },
                sirRow(socketControls, base, 1) { it.cbOnceSir },
                sirRow(socketControls, base, 2) { it.cbMotionSir },
                sirRow(socketControls, base, 3) { it.cbTempSir },
                sirRow(socketControls, base, 4) { it.cbHumSir },
                sirRow(socketControls, base, 5) { it.cbLightSir }
            ),
            base.podC,
            base.msgC,
            (0 until 3).map { ci ->
                if (contactSirBoxes.getOrNull(ci)?.firstOrNull()?.isChecked == true) 1 else 0
            }.toMutableList()
        )
        // The patch is the difference between next and base. An empty patch sends nothing.
        val patch = AutomationActFlags.buildPatch(next, base)
        if (patch.length() > 0) {
            host.sendAutomationActPatch(device, patch)
        }
        return next
    }
}
