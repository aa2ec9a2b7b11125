package com.example.relebot.ui.dialog

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.databinding.DialogTimePickerBinding
import com.example.relebot.domain.util.TimeUtils
import java.util.Calendar
import java.util.Locale

/**
 * Хелпер для показа диалога выбора периода времени (с начальным и конечным временем)
 */
object PeriodTimePickerHelper {
    
    // Классы-обертки для изменяемых значений, которые передаются в другие функции и closure
    private class BooleanFlag(var value: Boolean = false)
    /**
     * A shared mutable cell. One instance is read and written by every day checkbox listener and
     * both preset listeners, so they all see the same mask.
     */
    private class IntHolder(var value: Int = 0)
    
    /**
     * Показать диалог выбора периода времени
     * @param activity Activity для диалога
     * @param periodTitle Заголовок диалога с названием периода
     * @param initialStartTime Начальное время начала в формате "HH.MM"
     * @param initialEndTime Начальное время окончания в формате "HH.MM"
     * @param showWeekdayPresets Показывать ли кнопки выбора будней и выходных (по умолчанию true)
     * @param onPeriodPicked Callback с результатом: (startTime, endTime, daysMask)
     */
    fun show(
        activity: AppCompatActivity,
        periodTitle: String,
        initialStartTime: String,
        initialEndTime: String,
        initialDaysMask: Int = 127, // По умолчанию все дни (0b01111111 = 127)
        showWeekdayPresets: Boolean = true,
        onPeriodPicked: (startTime: String, endTime: String, daysMask: Int) -> Unit
    ) {
        // Парсим начальные значения
        val startParsed = TimeUtils.parseTimeToMinutes(initialStartTime) ?: 0
        /**
         * Minutes since midnight are split into hour and minute, e.g. 450 gives 7 and 30. An
         * unparsable start falls back to 0, which is 00.00.
         */
        var startHour = startParsed / 60
        var startMinute = startParsed % 60
        
        /**
         * The end time follows the same rule. These start/end values are what later fallbacks
         * restore when a field holds unparsable text.
         */
        val endParsed = TimeUtils.parseTimeToMinutes(initialEndTime) ?: 0
        var endHour = endParsed / 60
        var endMinute = endParsed % 60
        
        val binding = DialogTimePickerBinding.inflate(activity.layoutInflater)
        
        // Устанавливаем заголовок с названием периода
        binding.tvTimePickerTitle.text = periodTitle
        
        // Скрываем кнопки выбора дней недели, если не нужно их показывать
        if (!showWeekdayPresets) {
            // With the presets hidden, the mask still starts at initialDaysMask and is still
            // returned on OK.
            binding.weekdayCheckboxesContainer.visibility = View.GONE
        }
        
        // Состояние: какое поле активно для редактирования
        val isStartTimeActive = BooleanFlag(true)
        
        // Флаги для предотвращения циклических обновлений
        val isUpdatingStart = BooleanFlag()
        /**
         * Each field has its own guard. While a field's flag is up, its TextWatcher and the picker
         * listeners ignore changes, so programmatic writes do not loop back.
         */
        val isUpdatingEnd = BooleanFlag()
        
        // Инициализируем NumberPicker для часов (0-23)
        initNumberPicker(binding.npHours, 0, 23, startHour)
        
        // Инициализируем NumberPicker для минут (0-59)
        initNumberPicker(binding.npMinutes, 0, 59, startMinute)
        
        // === Настройка выбора дней (чекбоксы дней, кнопки "будни", "выходные") ===
        // Текущее состояние выбранных дней (битовая маска)
        // Используем IntHolder для изменения в closure
        val daysMaskHolder = IntHolder(initialDaysMask)
        
        // Создаем чекбоксы для дней недели
        val daysCheckboxesContainer = binding.daysCheckboxesContainer
        /**
         * dayNames[i] maps to bit i of the mask. The default 127 has bits 0..6 all set, so every
         * day starts checked.
         */
        val dayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс") // Индексы 0-6 = биты 0-6
        
        // Up while the presets follow the day boxes, so the preset listeners leave the days alone.
        val isSyncingPresets = BooleanFlag()

        // Функция для обновления состояния кнопок "будни" и "выходные"
        fun updateWeekdayCheckboxes(mask: Int) {
            isSyncingPresets.value = true
            // Кнопка "будни" (пн-пт = биты 0-4) - все дни с индексами 0-4 должны быть выбраны
            val weekdaysMask = 0x1F // биты 0,1,2,3,4
            // Checked only when all five low bits are set, e.g. mask 0b0011111 (31) or 127. Mask
            // 0b0011101 leaves it unchecked.
            binding.cbWeekdays.isChecked = (mask and weekdaysMask) == weekdaysMask
            
            // Кнопка "выходные" (сб-вс = биты 5-6) - дни с индексами 5-6 должны быть выбраны
            val weekendsMask = 0x60 // биты 5,6
            // 0x60 is 96, bits 5 and 6. Both days must be set for the box to be checked.
            binding.cbWeekends.isChecked = (mask and weekendsMask) == weekendsMask
            isSyncingPresets.value = false
        }
        
        // Создаем массив чекбоксов для дней недели
        val dayCheckboxes = mutableListOf<CheckBox>()
        
        dayNames.forEachIndexed { index, dayName ->
            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // This is 4dp converted to pixels for the current density, e.g. 4 * 2.75 = 11
                    // px.
                    marginEnd = (4 * activity.resources.displayMetrics.density).toInt()
                }
            }
            
            val checkbox = CheckBox(activity).apply {
                // Each box starts from its own bit of the initial mask.
                isChecked = (daysMaskHolder.value and (1 shl index)) != 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setOnCheckedChangeListener { _, isChecked ->
                    val newMask = if (isChecked) {
                        daysMaskHolder.value or (1 shl index)
                    } else {
                        // Clears only this day's bit, e.g. index 2 on mask 127 gives 127 and ~4 =
                        // 123.
                        daysMaskHolder.value and (1 shl index).inv()
                    }
                    daysMaskHolder.value = newMask
                    updateWeekdayCheckboxes(newMask)
                }
            }
            
            val label = TextView(activity).apply {
                text = dayName
                textSize = 10f
                setTextColor(com.example.relebot.ui.theme.ThemeColors.text(activity))
                gravity = android.view.Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            
            container.addView(checkbox)
            container.addView(label)
            daysCheckboxesContainer.addView(container)
            dayCheckboxes.add(checkbox)
        }
        
        // Инициализируем состояние кнопок "будни" и "выходные"
        updateWeekdayCheckboxes(daysMaskHolder.value)
        
        // Настройка кнопки "будни" (пн-пт = биты 0-4)
        binding.cbWeekdays.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingPresets.value) return@setOnCheckedChangeListener
            // Временно отключаем обработчики всех чекбоксов
            dayCheckboxes.forEach { it.setOnCheckedChangeListener(null) }
            
            val weekdaysMask = 0x1F // биты 0,1,2,3,4
            // Listeners are detached before the boxes below are ticked programmatically. Otherwise
            // each tick would rerun the per-day handler and recompute the presets mid-update.
            if (isChecked) {
                // Включаем пн-пт, не трогаем выходные
                daysMaskHolder.value = daysMaskHolder.value or weekdaysMask
                // Обновляем чекбоксы для пн-пт
                for (i in 0..4) {
                    // Only Mon..Fri change; bits 5 and 6 keep their previous state.
                    dayCheckboxes[i].isChecked = true
                }
            } else {
                // Выключаем пн-пт, не трогаем выходные
                daysMaskHolder.value = daysMaskHolder.value and weekdaysMask.inv()
                // Обновляем чекбоксы для пн-пт
                for (i in 0..4) {
                    dayCheckboxes[i].isChecked = false
                }
            }
            
            // Восстанавливаем обработчики всех чекбоксов
            dayCheckboxes.forEachIndexed { index, checkbox ->
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    val newMask = if (isChecked) {
                        // This is a copy of the handler set when the boxes were created. The
                        // creation loop and both re-attach loops must stay identical.
                        daysMaskHolder.value or (1 shl index)
                    } else {
                        daysMaskHolder.value and (1 shl index).inv()
                    }
                    daysMaskHolder.value = newMask
                    updateWeekdayCheckboxes(newMask)
                }
            }
        }
        
        // Настройка кнопки "выходные" (сб-вс = биты 5-6)
        binding.cbWeekends.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingPresets.value) return@setOnCheckedChangeListener
            // Временно отключаем обработчики всех чекбоксов
            dayCheckboxes.forEach { it.setOnCheckedChangeListener(null) }
            
            val weekendsMask = 0x60 // биты 5,6
            if (isChecked) {
                // Включаем сб-вс, не трогаем будни
                daysMaskHolder.value = daysMaskHolder.value or weekendsMask
                // Обновляем чекбоксы для сб-вс
                for (i in 5..6) {
                    // Only Sat and Sun change; the weekday bits keep their previous state.
                    dayCheckboxes[i].isChecked = true
                }
            } else {
                // Выключаем сб-вс, не трогаем будни
                daysMaskHolder.value = daysMaskHolder.value and weekendsMask.inv()
                // Обновляем чекбоксы для сб-вс
                for (i in 5..6) {
                    dayCheckboxes[i].isChecked = false
                }
            }
            
            // Восстанавливаем обработчики всех чекбоксов
            dayCheckboxes.forEachIndexed { index, checkbox ->
                checkbox.setOnCheckedChangeListener { _, isChecked ->
                    val newMask = if (isChecked) {
                        daysMaskHolder.value or (1 shl index)
                    } else {
                        daysMaskHolder.value and (1 shl index).inv()
                    }
                    daysMaskHolder.value = newMask
                    updateWeekdayCheckboxes(newMask)
                }
            }
        }
        
        // Форматируем время в формате ЧЧ.ММ
        val startTimeStr = String.format(Locale.getDefault(), "%02d.%02d", startHour, startMinute)
        val endTimeStr = String.format(Locale.getDefault(), "%02d.%02d", endHour, endMinute)
        
        // Инициализируем EditText полей (используем правильный формат)
        setupTimeEditText(binding, isUpdatingStart, isUpdatingEnd, binding.etTimeStart, startTimeStr)
        /**
         * Both fields are filled before the TextWatchers are attached further down. This first
         * text therefore never passes through processTimeInput.
         */
        setupTimeEditText(binding, isUpdatingStart, isUpdatingEnd, binding.etTimeEnd, endTimeStr)
        
        // Функция для обновления визуального выделения активного поля
        fun updateActiveFieldHighlight() {
            // Создаем рамку для активного поля (зеленая рамка)
            val activeDrawable = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.TRANSPARENT)
                // Толщина рамки 6dp
                val strokeWidth = (6 * activity.resources.displayMetrics.density).toInt()
                // The 6dp stroke is converted to pixels; cornerRadius stays in raw pixels.
                setStroke(strokeWidth, androidx.core.content.ContextCompat.getColor(activity, com.example.relebot.R.color.measurement_green))
                cornerRadius = 8f
            }
            
            // Обычная рамка для неактивного поля
            val normalDrawable = androidx.core.content.ContextCompat.getDrawable(activity, com.example.relebot.R.drawable.box_border_dark)
            
            // Exactly one field carries the active border at any time, matching isStartTimeActive.
            if (isStartTimeActive.value) {
                binding.etTimeStart.background = activeDrawable
                binding.etTimeEnd.background = normalDrawable
            } else {
                binding.etTimeStart.background = normalDrawable
                binding.etTimeEnd.background = activeDrawable
            }
        }
        
        // Вспомогательная функция для установки времени
        fun updateActiveTime(hour: Int, minute: Int, updateField: Boolean = true) {
            val timeStr = String.format(Locale.getDefault(), "%02d.%02d", hour, minute)
            // Always writes to whichever field is active now; the other field is left untouched.
            val activeField = if (isStartTimeActive.value) binding.etTimeStart else binding.etTimeEnd
            val updatingFlag = if (isStartTimeActive.value) isUpdatingStart else isUpdatingEnd
            
            // The flag stays up until the posted setSelection runs, so the watcher also skips any
            // change event that arrives after setText.
            updatingFlag.value = true
            try {
                if (updateField) {
                    // Убираем фильтры временно для программного обновления
                    val filters = activeField.filters
                    // Filters are removed because TimeMaskInputFilter strips non-digits, and
                    // setText applies filters. With the filter in place, "07.30" would be stored
                    // as "0730".
                    activeField.filters = emptyArray()
                    activeField.setText(timeStr)
                    activeField.filters = filters
                    activeField.post {
                        try {
                            // При программном обновлении устанавливаем курсор в конец
                            activeField.setSelection(timeStr.length)
                        } catch (e: Exception) {
                            // Игнорируем
                        }
                        updatingFlag.value = false
                    }
                }
                
                // The pickers are assigned only when their value differs, which avoids redundant
                // picker updates.
                if (binding.npHours.value != hour) {
                    binding.npHours.value = hour
                }
                if (binding.npMinutes.value != minute) {
                    binding.npMinutes.value = minute
                }
                
                // Without a field update nothing is posted, so the flag must be lowered here.
                if (!updateField) {
                    updatingFlag.value = false
                }
            } catch (e: Exception) {
                updatingFlag.value = false
            }
        }
        
        // Функция для получения текущего времени из активного EditText
        fun getActiveTime(): Pair<Int, Int> {
            val activeField = if (isStartTimeActive.value) binding.etTimeStart else binding.etTimeEnd
            val timeStr = activeField.text.toString()
            val time = parseTimeString(timeStr)
            // If the active text does not parse, the pickers are the source, since they mirror the
            // active field.
            return if (time != null) time else Pair(binding.npHours.value, binding.npMinutes.value)
        }
        
        // Функция для получения времени из EditText
        fun getTimeFromField(editText: EditText, defaultHour: Int, defaultMinute: Int): Pair<Int, Int> {
            val timeStr = editText.text.toString()
            val time = parseTimeString(timeStr)
            return time ?: Pair(defaultHour, defaultMinute)
        }
        
        // Обработчики быстрых кнопок
        fun handleQuickButton(hour: Int, minute: Int) {
            // Quick buttons act on the active field only and go through the same guarded path as
            // picker scrolls.
            updateActiveTime(hour, minute)
        }
        
        // Функция для установки активного поля времени
        fun activateTimeField(
            isStartField: Boolean,
            editText: EditText,
            defaultHour: Int,
            defaultMinute: Int
        ) {
            // Если переключаемся на другое поле, сохраняем текущее значение активного поля
            if (isStartTimeActive.value != isStartField) {
                // Before leaving a field, unparsable text in it is replaced with the picker
                // values, which still belong to that field.
                val activeField = if (isStartTimeActive.value) binding.etTimeStart else binding.etTimeEnd
                val currentText = activeField.text.toString().trim()
                val validTime = parseTimeString(currentText)
                
                if (validTime == null) {
                    val updatingFlag = if (isStartTimeActive.value) isUpdatingStart else isUpdatingEnd
                    updatingFlag.value = true
                    try {
                        val fallbackTime = String.format(Locale.getDefault(), "%02d.%02d", binding.npHours.value, binding.npMinutes.value)
                        // Убираем фильтры временно для установки времени
                        val filters = activeField.filters
                        activeField.filters = emptyArray()
                        activeField.setText(fallbackTime)
                        activeField.filters = filters
                    } finally {
                        updatingFlag.value = false
                    }
                }
            }
            // The switch happens only after the old field has been repaired. The pickers are then
            // reloaded from the newly active field.
            isStartTimeActive.value = isStartField
            updateActiveFieldHighlight()
            
            // defaultHour/defaultMinute are the values parsed from the show arguments. They are
            // used when the new field's text does not parse.
            val (hour, minute) = getTimeFromField(editText, defaultHour, defaultMinute)
            val flag = if (isStartField) isUpdatingStart else isUpdatingEnd
            
            flag.value = true
            try {
                binding.npHours.value = hour
                binding.npMinutes.value = minute
            } finally {
                flag.value = false
            }
        }
        
        // Текущее время на момент открытия диалога для кнопки "Сейчас"
        val now = Calendar.getInstance()
        /**
         * Captured once when the dialog opens. "Now" does not advance while the dialog stays open.
         */
        val currentHour = now.get(Calendar.HOUR_OF_DAY)
        val currentMinute = now.get(Calendar.MINUTE)
        
        binding.btnTimeNow.setOnClickListener {
            handleQuickButton(currentHour, currentMinute)
        }
        binding.btnTimePlus1.setOnClickListener {
            val (h, m) = getActiveTime()
            // Wraps past midnight, e.g. 23 + 1 gives 0. Minutes are kept.
            handleQuickButton((h + 1) % 24, m)
        }
        binding.btnTimePlus2.setOnClickListener {
            val (h, m) = getActiveTime()
            // 23 + 2 = 25, and 25 % 24 = 1.
            handleQuickButton((h + 2) % 24, m)
        }
        binding.btnTimePlus3.setOnClickListener {
            val (h, m) = getActiveTime()
            handleQuickButton((h + 3) % 24, m)
        }
        binding.btnTime0000.setOnClickListener { handleQuickButton(0, 0) }
        binding.btnTime0600.setOnClickListener { handleQuickButton(6, 0) }
        binding.btnTime1200.setOnClickListener { handleQuickButton(12, 0) }
        binding.btnTime1800.setOnClickListener { handleQuickButton(18, 0) }
        
        // Мгновенно показываем рамку вокруг ВРЕМЯ НАЧАЛО при открытии диалога
        updateActiveFieldHighlight()
        
        // Создаем диалог заранее, чтобы использовать его внутри обработчиков
        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()
        
        // Обработчики кликов на поля времени для переключения
        binding.etTimeStart.setOnClickListener {
            // A click and the focus gain can both call this. The second call finds the same field
            // active and only reloads the pickers.
            activateTimeField(true, binding.etTimeStart, startHour, startMinute)
        }
        
        binding.etTimeEnd.setOnClickListener {
            activateTimeField(false, binding.etTimeEnd, endHour, endMinute)
        }
        
        // TextWatcher для полей ввода времени с синхронизацией NumberPicker
        binding.etTimeStart.addTextChangedListener(
            createTimeTextWatcher(
                isUpdatingStart,
                isUpdatingEnd,
                isStartTimeActive,
                binding,
                binding.etTimeStart,
                true,
                startTimeStr
            )
        )
        
        binding.etTimeEnd.addTextChangedListener(
            createTimeTextWatcher(
                isUpdatingStart,
                isUpdatingEnd,
                isStartTimeActive,
                binding,
                binding.etTimeEnd,
                false,
                endTimeStr
            )
        )
        
        // Обработчики изменения NumberPicker (синхронизация с полями ввода)
        binding.npHours.setOnValueChangedListener { _, _, newVal ->
            if ((isStartTimeActive.value && isUpdatingStart.value) || (!isStartTimeActive.value && isUpdatingEnd.value)) {
                return@setOnValueChangedListener
            }
            
            // This runs only when the active field's flag is down. It copies the picker value into
            // the active field as text.
            updateActiveTime(newVal, binding.npMinutes.value, updateField = true)
        }
        
        binding.npMinutes.setOnValueChangedListener { _, _, newVal ->
            if ((isStartTimeActive.value && isUpdatingStart.value) || (!isStartTimeActive.value && isUpdatingEnd.value)) {
                return@setOnValueChangedListener
            }
            
            // Same path as the hours listener. The minute picker change keeps the current hour.
            updateActiveTime(binding.npHours.value, newVal, updateField = true)
        }
        
        // Обработчики фокуса для полей ввода (для поддержки кликов извне)
        binding.etTimeStart.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus gain makes this field active, the same as a click.
                activateTimeField(true, binding.etTimeStart, startHour, startMinute)
            } else {
                // On focus loss the text is rewritten as HH.MM. For example, "7.5" becomes
                // "07.05", and out-of-range parts are clamped by parseTimeString.
                val s = binding.etTimeStart.text.toString().trim()
                val validTime = parseTimeString(s)
                
                // Unparsable text takes the picker value only if this field is still active;
                // otherwise the initial start time is used.
                val (hour, minute) = if (validTime != null) {
                    validTime
                } else if (isStartTimeActive.value) {
                    Pair(binding.npHours.value, binding.npMinutes.value)
                } else {
                    Pair(startHour, startMinute)
                }
                
                // The flag suppresses the TextWatcher during this rewrite.
                isUpdatingStart.value = true
                try {
                    val fallbackTime = String.format(Locale.getDefault(), "%02d.%02d", hour, minute)
                    val filters = binding.etTimeStart.filters
                    binding.etTimeStart.filters = emptyArray()
                    binding.etTimeStart.setText(fallbackTime)
                    binding.etTimeStart.filters = filters
                } finally {
                    isUpdatingStart.value = false
                }
            }
        }
        
        binding.etTimeEnd.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                activateTimeField(false, binding.etTimeEnd, endHour, endMinute)
            } else {
                val s = binding.etTimeEnd.text.toString().trim()
                val validTime = parseTimeString(s)
                
                // Mirror of the start field. Pickers are used only while the end field is active,
                // otherwise the initial end time.
                val (hour, minute) = if (validTime != null) {
                    validTime
                } else if (!isStartTimeActive.value) {
                    Pair(binding.npHours.value, binding.npMinutes.value)
                } else {
                    Pair(endHour, endMinute)
                }
                
                isUpdatingEnd.value = true
                try {
                    val fallbackTime = String.format(Locale.getDefault(), "%02d.%02d", hour, minute)
                    val filters = binding.etTimeEnd.filters
                    binding.etTimeEnd.filters = emptyArray()
                    binding.etTimeEnd.setText(fallbackTime)
                    binding.etTimeEnd.filters = filters
                } finally {
                    isUpdatingEnd.value = false
                }
            }
        }
        
        // Обработчики кнопок
        binding.btnTimeCancel.setOnClickListener { dialog.dismiss() }
        /**
         * Unparsable text in either field falls back to the initial value from the arguments. Both
         * results are reformatted as HH.MM.
         */
        binding.btnTimeOk.setOnClickListener {
            // Получаем значения из обоих полей
            val startText = binding.etTimeStart.text.toString()
            val endText = binding.etTimeEnd.text.toString()
            
            val startTime = parseTimeString(startText) ?: Pair(startHour, startMinute)
            val endTime = parseTimeString(endText) ?: Pair(endHour, endMinute)
            
            val startTimeFormatted = formatTime(startTime.first, startTime.second)
            val endTimeFormatted = formatTime(endTime.first, endTime.second)
            
            // The mask is passed as is, including 0 when every day is unchecked.
            onPeriodPicked(startTimeFormatted, endTimeFormatted, daysMaskHolder.value)
            dialog.dismiss()
        }
        
        // Рассчитываем высоту диалога: 85% от высоты экрана, но не более фиксированной высоты
        val displayMetrics = activity.resources.displayMetrics
        /**
         * All sizes here are raw pixels. A 2000 px screen gives 1700, capped to 800.
         */
        val screenHeight = displayMetrics.heightPixels
        val calculatedHeight = (screenHeight * 0.85).toInt()
        val dialogHeight = calculatedHeight.coerceAtMost(800) // Максимум 800px для больших экранов
        
        // Рассчитываем ширину диалога: 90% от ширины экрана, но не более фиксированной ширины
        val screenWidth = displayMetrics.widthPixels
        /**
         * A 1080 px screen gives 972, capped to 500.
         */
        val calculatedWidth = (screenWidth * 0.9).toInt()
        val dialogWidth = calculatedWidth.coerceAtMost(500) // Максимум 500px для больших экранов
        
        // Устанавливаем размер окна диалога
        dialog.window?.setLayout(
            dialogWidth,
            dialogHeight
        )
        
        // Прозрачный фон окна до показа диалога
        DialogWindowHelper.applyTransparentWindow(dialog)
        
        /**
         * The window background is applied both before and after show.
         */
        dialog.show()
        
        // Повторно применяем прозрачный фон окна после показа
        DialogWindowHelper.applyTransparentWindow(dialog)
    }
    
    /**
     * Инициализирует NumberPicker с заданными параметрами
     */
    private fun initNumberPicker(
        picker: NumberPicker, 
        min: Int, 
        max: Int, 
        initialValue: Int
    ) {
        picker.minValue = min
        picker.maxValue = max
        // Scrolling past the end wraps around, so 23 moves to 0 and 59 moves to 0.
        picker.wrapSelectorWheel = true
        // The value is set after the range so it is clamped against the new bounds, not the old
        // ones.
        picker.value = initialValue
    }
    
    /**
     * Инициализирует EditText для ввода времени в формате ЧЧ.ММ
     */
    private fun setupTimeEditText(
        binding: com.example.relebot.databinding.DialogTimePickerBinding,
        isUpdatingStart: BooleanFlag,
        isUpdatingEnd: BooleanFlag,
        editText: EditText,
        initialTime: String
    ) {
        // Убеждаемся, что EditText всегда активен и кликабелен
        editText.isEnabled = true
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.isClickable = true
        
        // This selects a numeric keyboard. The mask filter removes any non-digit that still gets
        // in.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        
        // InputFilter пропускает только цифры
        editText.filters = arrayOf<InputFilter>(TimeMaskInputFilter())
        
        // Получаем правильный флаг для установки обновлений
        val updatingFlag = if (editText == binding.etTimeStart) isUpdatingStart else isUpdatingEnd
        
        // Класс-обертка для установки флага обновления (чтобы можно было изменить через closure)
        class BooleanSetter(val setValue: (Boolean) -> Unit)
        
        // Every change to this field's flag goes through flagSetter.
        val flagSetter = BooleanSetter { value -> updatingFlag.value = value }
        
        // The flag stays up until the posted setSelection runs, so the initial text is not treated
        // as user input.
        flagSetter.setValue(true)
        try {
            // Принимаем только полное время ЧЧ.ММ, иначе 00.00
            val finalInitialTime = if (initialTime.length == 5 && initialTime.contains(".") && 
                initialTime.filter { it.isDigit() }.length == 4) {
                initialTime
            } else {
                formatTime(0, 0)
            }
            
            // Убираем фильтры временно для установки текста
            val filters = editText.filters
            editText.filters = emptyArray()
            editText.setText(finalInitialTime)
            editText.filters = filters
            
            // The caret is set after layout, once the new text is in place.
            editText.post {
                try {
                    // При программной установке курсор всегда в начало (позиция 0 = перед первой цифрой)
                    editText.setSelection(0)
                } catch (e: Exception) {
                    // Игнорируем ошибки позиционирования
                } finally {
                    flagSetter.setValue(false)
                }
            }
        } catch (e: Exception) {
            flagSetter.setValue(false)
        }
    }
    
    /**
     * Парсит строку времени ЧЧ.ММ и возвращает Pair(часы, минуты)
     */
    private fun parseTimeString(timeStr: String): Pair<Int, Int>? {
        // Parts are clamped instead of rejected: "25.70" gives (23, 59) and "-1.5" gives (0, 5).
        // Empty text, "07:30" and "07.30.00" give null.
        val trimmed = timeStr.trim()
        if (trimmed.isEmpty()) return null
        
        val parts = trimmed.split(".")
        if (parts.size != 2) return null
        
        return try {
            val hour = parts[0].toInt().coerceIn(0, 23)
            val minute = parts[1].toInt().coerceIn(0, 59)
            Pair(hour, minute)
        } catch (e: NumberFormatException) {
            null
        }
    }
    
    /**
     * Форматирует время в строку ЧЧ.ММ
     */
    private fun formatTime(hour: Int, minute: Int): String {
        // Two digits each, zero-padded, e.g. (7, 5) gives "07.05".
        return String.format(Locale.getDefault(), "%02d.%02d", hour, minute)
    }
    
    /**
     * Проверяет, является ли строка полным временем ЧЧ:ММ или ЧЧ.ММ из 5 символов
     */
    private fun isFullTime(text: String): Boolean {
        // Separator position is not checked. "1234." passes here, but parseTimeString later
        // rejects it.
        return text.length == 5 && 
               (text.contains(":") || text.contains(".")) &&
               text.filter { it.isDigit() }.length == 4
    }
    
    /**
     * Нормализует время в формат ЧЧ.ММ из различных форматов
     */
    private fun normalizeTime(input: String): String {
        // Takes the first four digits and left-pads them. For example, "7" gives "0007", which is
        // 00.07, and "99.99" becomes 23.59.
        val digitsOnly = input.filter { it.isDigit() }.take(4).padStart(4, '0')
        val hours = digitsOnly.substring(0, 2).toIntOrNull()?.coerceIn(0, 23) ?: 0
        val minutes = digitsOnly.substring(2, 4).toIntOrNull()?.coerceIn(0, 59) ?: 0
        return formatTime(hours, minutes)
    }
    
    /**
     * Получает индекс цифры (0-3) из позиции курсора в строке ЧЧ.ММ
     * Позиции 2 и 3 (до и после разделителя) относятся к первой цифре минут
     */
    private fun getCursorDigitIndex(cursorPos: Int): Int {
        // Maps a caret position in "HH.MM" to a digit index 0..3.
        return when {
            cursorPos <= 0 -> 0  // Перед первой цифрой часов
            cursorPos == 1 -> 1  // Перед второй цифрой часов
            cursorPos == 2 || cursorPos == 3 -> 2  // Перед разделителем или сразу после него
            else -> 3  // Перед второй цифрой минут и дальше
        }
    }
    
    /**
     * Устанавливает текст в EditText без фильтров ввода (для программного обновления)
     */
    private fun setTimeTextSafely(editText: EditText, text: String) {
        // Filters are removed because TimeMaskInputFilter would strip the separator during
        // setText.
        val oldFilters = editText.filters
        editText.filters = emptyArray()
        editText.setText(text)
        editText.filters = oldFilters
    }
    
    /**
     * Обрабатывает ввод цифры: заменяет цифру в позиции курсора и нормализует время
     */
    private fun processTimeInput(
        isUpdatingStart: BooleanFlag,
        isUpdatingEnd: BooleanFlag,
        isStartTimeActive: Boolean,
        binding: com.example.relebot.databinding.DialogTimePickerBinding,
        editable: Editable,
        editText: EditText,
        isStartField: Boolean,
        oldText: String,
        oldCursorPos: Int,
        insertStart: Int = oldCursorPos,
        insertedCount: Int = 1
    ) {
        // This is a re-entry guard. Text written below fires the same watcher again, and this
        // check ends that nested call.
        val isUpdating = if (isStartField) isUpdatingStart else isUpdatingEnd
        
        if (isUpdating.value) {
            return
        }
        
        isUpdating.value = true
        
        val text = editable.toString()
        val digits = text.filter { it.isDigit() }
        
        // With every digit deleted, the field is reset.
        if (digits.isEmpty()) {
            isUpdating.value = true
            try {
                setTimeTextSafely(editText, "00.00")
            } finally {
                isUpdating.value = false
            }
            editText.post {
                try {
                    // При программной установке курсор всегда в начало (позиция 0 = перед первой цифрой)
                    editText.setSelection(0)
                } catch (e: Exception) {
                    // Игнорируем ошибки позиционирования
                } finally {
                    isUpdating.value = false
                }
            }
            return
        }
        
        try {
            // Определяем введенную цифру по позиции начала вставки
            val insertionIndex = insertStart.coerceIn(0, oldText.length)
            val affectedIndex = getCursorDigitIndex(insertionIndex)
            
            // This reads the typed digit from the new text. Typing '5' at 0 in "07.30" gives
            // digits "50730", and index 0 holds '5'.
            val newDigit = if (digits.length > affectedIndex) {
                digits[affectedIndex]
            } else if (digits.isNotEmpty()) {
                // Если цифр не хватает, берем последнюю введенную (fallback)
                digits.lastOrNull() ?: '0'
            } else {
                '0'
            }
            
            // This is the last known full time. If there is none, the old and new text are merged
            // and normalized.
            val cleanedOld = when {
                isFullTime(oldText) -> oldText
                isFullTime(editText.text.toString()) -> editText.text.toString()
                else -> normalizeTime(oldText + editable.toString())
            }
            
            // Позиция курсора перед вставкой определяет заменяемую цифру
            val pos = oldCursorPos.coerceIn(0, cleanedOld.length)
            // The caret before the edit picks the digit to overwrite. In "07.30", caret 0 plus '1'
            // gives "17.30".
            val cursorIndex = getCursorDigitIndex(pos)
            
            // Сначала заполняем префиксные нули
            val normalized = cleanedOld.filter { it.isDigit() }.take(4).padStart(4, '0')
            
            // Вставляем новую цифру на позицию cursorIndex
            val chars = normalized.toCharArray()
            // Overwrite mode: length stays four digits and there is no shifting.
            chars[cursorIndex] = newDigit
            val result = String(chars)
            
            val hours = result.substring(0, 2).toIntOrNull() ?: 0
            val minutes = result.substring(2, 4).toIntOrNull() ?: 0
            
            // Валидация
            val (validatedHours, validatedMinutes) = if (hours > 23 || minutes > 59) {
                // Hours above 23 clamp to 23 and reset minutes. "27.45" becomes "23.00", while
                // "12.75" becomes "12.59".
                val correctedHours = hours.coerceIn(0, 23)
                val correctedMinutes = if (hours > 23) {
                    // Если часы > 23, минуты сбрасываются в 00
                    0
                } else {
                    // Иначе корректируем минуты до 59
                    minutes.coerceIn(0, 59)
                }
                Pair(correctedHours, correctedMinutes)
            } else {
                Pair(hours, minutes)
            }
            val validated = formatTime(validatedHours, validatedMinutes)
            
            // Обновляем NumberPicker только для активного поля
            val shouldAutoSwitch = if (isStartField) {
                isStartTimeActive
            } else {
                !isStartTimeActive
            }
            
            // The pickers follow this field only when it is the active one; an inactive field
            // never moves them.
            isUpdating.value = true
            try {
                setTimeTextSafely(editText, validated)
                val parsed = parseTimeString(validated)
                if (parsed != null && shouldAutoSwitch) {
                    try {
                        binding.npHours.value = parsed.first
                        binding.npMinutes.value = parsed.second
                    } catch (e: Exception) {
                        // Игнорируем ошибки установки NumberPicker
                    }
                }
            } finally {
                // Сбрасываем флаг после установки текста
                isUpdating.value = false
            }
            
            // Posted so the caret is placed after the EditText has applied the new text. The text
            // is rewritten if something changed it in between.
            editText.post {
                try {
                    // Принудительно устанавливаем текст в EditText
                    if (editText.text.toString() != validated) {
                        isUpdating.value = true
                        try {
                            setTimeTextSafely(editText, validated)
                        } finally {
                            isUpdating.value = false
                        }
                    }
                    
                    // Вычисляем позицию курсора в отформатированной строке (5 символов с разделителем)
                    val formatted = validated
                    
                    // The caret goes before the next digit, skipping the separator. After digit 0
                    // it lands at 1, after digit 1 at 3, and after digit 2 at 4.
                    var targetPosition = formatted.length
                    var digitCount = 0
                    for (i in formatted.indices) {
                        if (formatted[i].isDigit()) {
                            digitCount++
                            if (digitCount == cursorIndex + 2) {
                                // Курсор ставим перед (cursorIndex + 2)-й цифрой
                                targetPosition = i
                                break
                            }
                        }
                    }
                    
                    // Если не нашли, ставим курсор после последней цифры
                    if (targetPosition >= formatted.length) {
                        for (i in formatted.length - 1 downTo 0) {
                            if (formatted[i].isDigit()) {
                                targetPosition = i + 1
                                break
                            }
                        }
                        if (targetPosition >= formatted.length) {
                            targetPosition = formatted.length
                        }
                    }
                    
                    val maxPos = editText.text.toString().length
                    val finalPos = targetPosition.coerceIn(0, maxPos)
                    
                    editText.setSelection(finalPos)
                } catch (e: Exception) {
                    // При ошибке нормализуем текст и безопасно ставим курсор
                    try {
                        var currentText = editText.text.toString()
                        
                        // This is the fallback path: non-HH.MM text is normalized first, then the
                        // same caret rule runs.
                        if (!isFullTime(currentText)) {
                            currentText = normalizeTime(currentText)
                            isUpdating.value = true
                            try {
                                editable.replace(0, editable.length, currentText)
                            } finally {
                                isUpdating.value = false
                            }
                        }
                        
                        val maxPos = currentText.length.coerceAtMost(5)
                        // Курсор перед (cursorIndex + 2)-й цифрой, если она есть, иначе в конец
                        val safePos = if (cursorIndex < 3) {
                            var digitCount = 0
                            var digitPos = -1
                            for (i in currentText.indices) {
                                if (currentText[i].isDigit()) {
                                    digitCount++
                                    if (digitCount > cursorIndex + 1) {
                                        digitPos = i
                                        break
                                    }
                                }
                            }
                            if (digitPos >= 0) digitPos.coerceIn(0, maxPos) else maxPos
                        } else {
                            maxPos
                        }
                        editText.setSelection(safePos.coerceIn(0, maxPos))
                    } catch (inner: Exception) {
                        // В самом крайнем случае ставим курсор в начало
                        try {
                            editText.setSelection(0)
                        } catch (ignored: Exception) {
                            // Игнорируем
                        }
                    }
                } finally {
                    // The flag is always lowered once the posted work ends, whatever path was
                    // taken.
                    isUpdating.value = false
                }
            }
        } catch (e: Exception) {
            isUpdating.value = false
        }
    }

    /**
     * Создает TextWatcher для поля ввода времени с синхронизацией NumberPicker
     */
    private fun createTimeTextWatcher(
        isUpdatingStart: BooleanFlag,
        isUpdatingEnd: BooleanFlag,
        isStartTimeActive: BooleanFlag,
        binding: com.example.relebot.databinding.DialogTimePickerBinding,
        editText: EditText,
        isStartField: Boolean,
        initialTime: String
    ): TextWatcher {
        // This state is per watcher and lives across edits. The initial value is used only if it
        // is a full time.
        var oldText = if (isFullTime(initialTime)) initialTime else formatTime(0, 0)
        var oldCursorPos = 0
        var afterCursorPos = 0
        var insertedCount = 0
        
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                val updating = if (isStartField) isUpdatingStart else isUpdatingEnd
                if (updating.value) return
                
                // Skipped entirely during guarded programmatic writes, so the snapshot reflects
                // the user's text.
                insertedCount = after
                val inputText = s?.toString() ?: ""
                val currentText = editText.text.toString()
                // Snapshot before the edit. If it is not a full time, the text is rebuilt by
                // normalizeTime.
                oldText = when {
                    isFullTime(inputText) -> inputText
                    isFullTime(currentText) -> currentText
                    else -> normalizeTime(inputText + currentText)
                }
                // The caret before the edit decides which digit processTimeInput overwrites.
                oldCursorPos = try {
                    editText.selectionStart.coerceIn(0, oldText.length.coerceAtLeast(1))
                } catch (e: Exception) { 0 }
                // start is where the change begins. processTimeInput reads the typed digit from
                // there.
                afterCursorPos = start
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                val updating = if (isStartField) isUpdatingStart else isUpdatingEnd
                if (updating.value) return
                
                if (s == null) return
                
                try {
                    val inputText = s.toString()
                    
                    // Если получили валидный формат времени, парсим и обновляем picker'ы
                    if (isFullTime(inputText)) {
                        // A complete time, e.g. pasted "08.15", skips digit processing and only
                        // syncs the pickers. Typing into "07.30" yields six chars and goes on to
                        // processTimeInput.
                        val timePair = parseTimeString(inputText)
                        if (timePair != null) {
                            val shouldUpdatePicker = if (isStartField) {
                                isStartTimeActive.value
                            } else {
                                !isStartTimeActive.value
                            }
                            
                            if (shouldUpdatePicker) {
                                // The flag stops the picker listeners from writing the same value
                                // back into the field.
                                updating.value = true
                                try {
                                    binding.npHours.value = timePair.first
                                    binding.npMinutes.value = timePair.second
                                } catch (e: Exception) {
                                    // Игнорируем ошибки
                                } finally {
                                    updating.value = false
                                }
                            }
                            oldText = inputText
                            oldCursorPos = try {
                                editText.selectionStart.coerceIn(0, inputText.length)
                            } catch (e: Exception) { 0 }
                            return
                        }
                    }
                    
                    // Посимвольная обработка ввода цифр
                    processTimeInput(
                        isUpdatingStart,
                        isUpdatingEnd,
                        isStartTimeActive.value,
                        binding,
                        s,
                        editText,
                        isStartField,
                        oldText,
                        oldCursorPos,
                        insertStart = afterCursorPos,
                        insertedCount = insertedCount
                    )
                    
                    // Обновляем oldText для следующего обновления
                    editText.post {
                        // Posted after processTimeInput's own post, so this runs after its caret
                        // placement and records the final text and caret for the next edit.
                        try {
                            val finalText = editText.text.toString()
                            if (isFullTime(finalText)) {
                                oldText = finalText
                                oldCursorPos = editText.selectionStart.coerceIn(0, oldText.length)
                            }
                        } catch (e: Exception) {
                            // Игнорируем ошибки
                        }
                    }
                    return
                } catch (e: Exception) {
                    updating.value = false
                    return
                }
            }
        }
    }
    
}
