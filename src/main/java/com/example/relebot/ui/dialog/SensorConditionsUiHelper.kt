/*
 * Builds one bordered block per sensor slot of a socket and edits the passed SensorTypeSlot
 * objects in place. Each block has a title, three flag checkboxes, a threshold/range mode switch
 * and one row per visible rule. rebuildSocketRows clears the container and asks slotBlock for each
 * block. slotBlock owns the title and the rule container and re-renders the rule rows on every
 * mode change. ruleRow inflates item_socket_row and binds its spinners and picker-driven value
 * fields. A rule is added to slot.rules only when its row is first edited. Every edit calls
 * onDirty; flag edits also call onChanged, and rule edits refresh the slot title.
 */
package com.example.relebot.ui.dialog

import android.graphics.Typeface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import com.example.relebot.databinding.ItemSocketRowBinding
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorRuleMode
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.model.defaultHysteresis
import com.example.relebot.ui.theme.ThemeColors

/**
 * Строки условий по датчикам одной розетки: флаги Авт/Соб/Сир, режим порог/диапазон и правила
 * (item_socket_row), значения выбираются через [SensorValuePickers].
 */
object SensorConditionsUiHelper {

    /**
     * An exhaustive when over SensorKind, so adding a kind will not compile until it gets a unit
     * here.
     */
    private fun unitOf(kind: SensorKind): String = when (kind) {
        SensorKind.TEMP -> "°"
        SensorKind.HUM -> "%"
        SensorKind.LIGHT -> "Lx"
    }

    /**
     * One block per slot of the socket, in slot order. Every edit writes into the slot and calls
     * [onDirty]; flag edits also call [onChanged] so the selector dots follow at once.
     */
    fun rebuildSocketRows(
        activity: AppCompatActivity,
        socketRows: LinearLayout,
        socketIndex: Int,
        slots: MutableList<SensorTypeSlot>,
        onDirty: () -> Unit,
        onChanged: () -> Unit
    ) {
        // Clearing first makes repeated calls replace the blocks instead of appending a second
        // copy of every slot.
        socketRows.removeAllViews()
        slots.forEach { slot -> socketRows.addView(slotBlock(activity, slot, onDirty, onChanged)) }
    }

    private fun slotBlock(
        activity: AppCompatActivity,
        slot: SensorTypeSlot,
        onDirty: () -> Unit,
        onChanged: () -> Unit
    ): LinearLayout {
        // Density turns the 8 dp padding and margin into pixels; for example, at density 2.0, (8 *
        // 2).toInt() = 16 px.
        val d = activity.resources.displayMetrics.density
        val block = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
            setBackgroundResource(R.drawable.box_border)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * d).toInt() }
        }
        val title = TextView(activity).apply {
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ThemeColors.text(activity))
        }
        // Reads the slot on every call, so status dots and the mode label follow changes to flags,
        // mode and rules; rule rows call it through their change callback.
        fun updateTitle() {
            title.text = "${slot.kind.title} ${slot.statusDots()} ${slot.modeLabel()}"
        }
        updateTitle()

        // isChecked is set before the listener is attached, so the initial state does not fire it.
        // On a real change, the slot is written through apply before onDirty and onChanged run, so
        // both callbacks already see the new value.
        fun flagBox(label: String, checked: Boolean, apply: (Boolean) -> Unit) = CheckBox(activity).apply {
            text = label
            isChecked = checked
            setTextColor(ThemeColors.text(activity))
            setOnCheckedChangeListener { _, on ->
                apply(on)
                onDirty()
                onChanged()
            }
        }
        val flags = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(flagBox("Авт", slot.automationEnabled) { slot.automationEnabled = it })
            addView(flagBox("Соб", slot.eventEnabled) { slot.eventEnabled = it })
            addView(flagBox("Сир", slot.sirenEnabled) { slot.sirenEnabled = it })
        }

        val rulesContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val btnThreshold = Button(activity).apply { text = "Порог"; isAllCaps = false }
        val btnRange = Button(activity).apply { text = "Диапазон"; isAllCaps = false }
        val modeRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btnThreshold, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnRange, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        // Rebuilds all rule rows from scratch, marks the chip that matches slot.ruleMode, and
        // creates slot.visibleRuleCount() rows, each of which refreshes this block's title when
        // edited.
        fun renderRules() {
            rulesContainer.removeAllViews()
            AutomationEventsUiBuilder.applyChipSelected(activity, btnThreshold, slot.ruleMode == SensorRuleMode.THRESHOLD, d)
            AutomationEventsUiBuilder.applyChipSelected(activity, btnRange, slot.ruleMode == SensorRuleMode.RANGE, d)
            for (i in 0 until slot.visibleRuleCount()) {
                rulesContainer.addView(ruleRow(activity, slot, i, onDirty) { updateTitle() })
            }
            updateTitle()
        }
        // Re-tapping the active chip returns early, so it neither marks the form dirty nor
        // rebuilds rows. ensureRuleSlotsForMode runs before renderRules, so the row count already
        // reflects the new mode.
        fun switchMode(mode: SensorRuleMode) {
            if (slot.ruleMode == mode) return
            slot.ruleMode = mode
            slot.ensureRuleSlotsForMode()
            onDirty()
            renderRules()
        }
        btnThreshold.setOnClickListener { switchMode(SensorRuleMode.THRESHOLD) }
        btnRange.setOnClickListener { switchMode(SensorRuleMode.RANGE) }
        // Renders once while building; rulesContainer is added to the block further down, together
        // with the other parts in display order.
        renderRules()

        block.addView(title)
        block.addView(flags)
        block.addView(modeRow)
        block.addView(rulesContainer)
        return block
    }

    private fun ruleRow(
        activity: AppCompatActivity,
        slot: SensorTypeSlot,
        index: Int,
        onDirty: () -> Unit,
        onRuleChanged: () -> Unit
    ): View {
        val kind = slot.kind
        // Inflated without a parent; the root is returned and added to rulesContainer by
        // renderRules.
        val row = ItemSocketRowBinding.inflate(activity.layoutInflater, null, false)
        // Rows are only shown until edited; the slot gets its rule on the first edit, so opening
        // the form never changes what a save sends.
        val shown = slot.rules.getOrNull(index) ?: SensorRule(gister = defaultHysteresis(kind))
        // Pads slot.rules with default rules up to index before returning it; for example, size 0
        // and index 1 adds two defaults and returns the second. It is called only from edit
        // handlers.
        fun rule(): SensorRule {
            while (slot.rules.size <= index) slot.rules.add(SensorRule(gister = defaultHysteresis(kind)))
            return slot.rules[index]
        }
        fun edited() {
            onDirty()
            onRuleChanged()
        }
        // The only place the two fields get text, since they are not typed into.
        fun showValues(r: SensorRule) {
            row.etVal.setText(r.value.toString())
            row.etGister.setText(r.gister.toString())
        }

        row.tvSocketTitle.text = "Правило ${index + 1}"
        row.tvUnit.text = unitOf(kind)
        row.tvGisterUnit.text = unitOf(kind)
        showValues(shown)

        fun bindChoice(spinner: Spinner, labels: List<String>, current: Int, apply: (SensorRule, Int) -> Unit) {
            spinner.adapter = ArrayAdapter(activity, R.layout.spinner_item, labels).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item)
            }
            // A stored value outside the labels is clamped: -1 shows position 0, and 5 shows
            // position 1 of two labels. selected then holds what the spinner really shows.
            spinner.setSelection(current.coerceIn(0, labels.lastIndex))
            var selected = spinner.selectedItemPosition
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The spinner reports its initial selection too; only a real change counts.
                    if (position == selected) return
                    selected = position
                    // Goes through rule(), so the first real change is what adds this rule to the
                    // slot.
                    apply(rule(), position)
                    edited()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        // 0 = ниже, 1 = выше; 0 = ВЫКЛ, 1 = ВКЛ (as the device and the validator read them).
        bindChoice(row.spDir, listOf("ниже", "выше"), shown.uslovie) { r, v -> r.uslovie = v }
        bindChoice(row.spAct, listOf("ВЫКЛ", "ВКЛ"), shown.action) { r, v -> r.action = v }

        // Values are picked, not typed.
        row.etVal.isFocusable = false
        row.etGister.isFocusable = false
        // The picked threshold is stored, and the existing hysteresis is clamped to
        // 0..maxHysteresisFor(kind, v), so a new threshold can shrink it before both values are
        // shown again.
        row.etVal.setOnClickListener {
            val onPicked: (Int) -> Unit = { v ->
                val r = rule()
                r.value = v
                // The hysteresis limit depends on the threshold, as in the save path.
                r.gister = r.gister.coerceIn(0, SensorValuePickers.maxHysteresisFor(kind, v))
                showValues(r)
                edited()
            }
            // Uses the stored rule once it exists, otherwise the default that is shown, so the
            // picker reopens at the last picked value.
            val current = slot.rules.getOrNull(index)?.value ?: shown.value
            if (kind == SensorKind.LIGHT) {
                SensorValuePickers.showLightValuePicker(activity, current, onPicked)
            } else {
                // Temperature thresholds start at -50 and humidity at 0, both up to 100; light
                // uses its own picker.
                val min = if (kind == SensorKind.TEMP) -50 else 0
                SensorValuePickers.showNumberRangePicker(activity, "Порог (${kind.title})", min, 100, current, 10f, onPicked)
            }
        }
        row.etGister.setOnClickListener {
            // Read at tap time, so the hysteresis limit follows the threshold as it is now,
            // including one picked moments earlier.
            val r0 = slot.rules.getOrNull(index) ?: shown
            val onPicked: (Int) -> Unit = { v ->
                val r = rule()
                r.gister = v
                showValues(r)
                edited()
            }
            if (kind == SensorKind.LIGHT) {
                SensorValuePickers.showLightHysteresisPicker(activity, r0.gister, r0.value, onPicked)
            } else {
                SensorValuePickers.showNumberRangePicker(
                    activity, "Гистерезис (${kind.title})", 0,
                    SensorValuePickers.maxHysteresisFor(kind, r0.value), r0.gister, 10f, onPicked
                )
            }
        }
        return row.root
    }
}
