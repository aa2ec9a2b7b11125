/*
 * Shows a dialog that charts one sensor's history for a device and lets the user switch the period
 * and the sensor. Each sensor supports only some periods, so when the sensor changes the chosen
 * period is moved to the closest supported one. The period buttons are then shown or hidden and
 * the selected buttons dimmed. Data is fetched in a coroutine on the host's lifecycle scope, then
 * drawn on the main thread. Only the newest request may finish, because each load first cancels
 * and waits for the one before it.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.GraphView
import com.example.relebot.R
import com.example.relebot.service.GraphDataParser
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets its activity, coroutine scope, fetch service and log sink from the host and keeps no view
 * references between calls to show.
 */
class GraphsDialogController(private val host: MainActivityUiHost) {
    private val activity get() = host.hostActivity
    /**
     * Holds the latest graph load for this controller, across every dialog it has opened, so a new
     * load can cancel the previous one.
     */
    private var loadJob: Job? = null

    /**
     * When initialSensor is null the dialog opens on temperature.
     */
    fun show(device: Device, initialSensor: String? = null) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_graphs, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        DialogWindowHelper.applyTransparentWindow(dialog)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvGraphsTitle)
        val pbLoad = dialogView.findViewById<LinearProgressIndicator>(R.id.pbGraphsLoad)
        val graphView = dialogView.findViewById<GraphView>(R.id.graphView)

        tvTitle.text = "Графики датчиков - ${device.name}"

        // These locals are captured by every click listener below and act as the dialog's
        // selection state.
        var currentGraphType = "hourly"
        var currentSensor = initialSensor ?: "temp"

        updateSensorButtons(dialogView, currentSensor)
        updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
        dialog.show()

        // Posting the first load to the view queue runs it after the dialog has been shown.
        dialogView.post {
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnGraphHourly).setOnClickListener {
            currentGraphType = "hourly"
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnGraphDaily).setOnClickListener {
            currentGraphType = "daily"
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnGraphWeekly).setOnClickListener {
            currentGraphType = "weekly"
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnGraphMonthly).setOnClickListener {
            currentGraphType = "monthly"
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnGraphYearly).setOnClickListener {
            currentGraphType = "yearly"
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnSensorTemp).setOnClickListener {
            currentSensor = "temp"
            // Switching sensor can leave the old period unsupported, so a supported one is chosen
            // before the buttons are refreshed and data is reloaded.
            currentGraphType = getNearestAvailableGraphType(currentGraphType, currentSensor)
            updateSensorButtons(dialogView, "temp")
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnSensorHum).setOnClickListener {
            currentSensor = "hum"
            currentGraphType = getNearestAvailableGraphType(currentGraphType, currentSensor)
            updateSensorButtons(dialogView, "hum")
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        dialogView.findViewById<Button>(R.id.btnSensorLight).setOnClickListener {
            currentSensor = "light"
            currentGraphType = getNearestAvailableGraphType(currentGraphType, currentSensor)
            updateSensorButtons(dialogView, "light")
            updateGraphButtonsVisibility(currentSensor, dialogView, currentGraphType)
            loadGraphData(device, currentGraphType, currentSensor, pbLoad, graphView)
        }

        // Only the host's command wait is cancelled here; a running graph load is not.
        dialogView.findViewById<Button>(R.id.btnGraphsBack).setOnClickListener {
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }
    }

    /**
     * Unknown sensors fall back to hourly only, so the list is never empty.
     */
    private fun getAvailableGraphTypesForSensor(sensor: String): List<String> {
        return when (sensor) {
            "temp" -> listOf("hourly", "daily", "monthly", "yearly")
            "hum" -> listOf("hourly", "weekly", "monthly", "yearly")
            "light" -> listOf("hourly")
            else -> listOf("hourly")
        }
    }

    /**
     * Keeps the current period if the sensor supports it; otherwise returns the supported period
     * whose place in the full order is closest.
     */
    private fun getNearestAvailableGraphType(currentType: String, sensor: String): String {
        val available = getAvailableGraphTypesForSensor(sensor)
        if (available.contains(currentType)) {
            return currentType
        }
        val allTypes = listOf("hourly", "daily", "weekly", "monthly", "yearly")
        // A period not in the full list has index -1, which is treated as hourly (index 0).
        val currentIndex = allTypes.indexOf(currentType).coerceAtLeast(0)
        // minByOrNull returns the first of equal distances, so a tie picks the earlier period: for
        // humidity and daily (index 1), hourly and weekly are both 1 away and hourly wins; for
        // temperature and weekly (index 2), daily wins over monthly.
        return available.minByOrNull { abs(allTypes.indexOf(it) - currentIndex) } ?: available.first()
    }

    /**
     * Removes unsupported period buttons from the layout and marks the selected one.
     */
    private fun updateGraphButtonsVisibility(sensor: String, dialogView: View, selectedGraphType: String) {
        val availableTypes = getAvailableGraphTypesForSensor(sensor)
        val buttonTypes = mapOf(
            "hourly" to dialogView.findViewById<Button>(R.id.btnGraphHourly),
            "daily" to dialogView.findViewById<Button>(R.id.btnGraphDaily),
            "weekly" to dialogView.findViewById<Button>(R.id.btnGraphWeekly),
            "monthly" to dialogView.findViewById<Button>(R.id.btnGraphMonthly),
            "yearly" to dialogView.findViewById<Button>(R.id.btnGraphYearly)
        )

        for ((type, button) in buttonTypes) {
            val isAvailable = availableTypes.contains(type)
            button.visibility = if (isAvailable) View.VISIBLE else View.GONE
            // The selected button is shown at 0.7 alpha and the others at full opacity.
            button.alpha = if (type == selectedGraphType) 0.7f else 1.0f
        }
    }

    private fun updateSensorButtons(dialogView: View, selectedSensor: String) {
        val buttonSensors = mapOf(
            "temp" to dialogView.findViewById<Button>(R.id.btnSensorTemp),
            "hum" to dialogView.findViewById<Button>(R.id.btnSensorHum),
            "light" to dialogView.findViewById<Button>(R.id.btnSensorLight)
        )

        for ((sensor, button) in buttonSensors) {
            button.alpha = if (sensor == selectedSensor) 0.7f else 1.0f
        }
    }

    /**
     * Hides the graph and shows the progress bar right away, then fetches the points and either
     * draws them or logs why nothing was drawn.
     */
    private fun loadGraphData(
        device: Device,
        graphType: String,
        sensor: String,
        progressBar: LinearProgressIndicator,
        graphView: GraphView?
    ) {
        progressBar.visibility = View.VISIBLE
        graphView?.visibility = View.GONE

        // The earlier load is cancelled and waited for, so its result cannot replace this one and
        // this request does not share its reply.
        val previousLoad = loadJob
        loadJob = host.hostLifecycleScope.launch {
            previousLoad?.cancelAndJoin()
            try {
                // The resolved type is used only in log text; the request itself is sent with the
                // period as the user chose it.
                val resolvedType = GraphDataParser.resolveGraphType(graphType, sensor)
                val result = host.utilityService.fetchGraphValues(device, graphType, sensor)
                // The device state returned with the reply is passed to the host before the result
                // is checked, even when it has no points.
                host.applyDeviceUpdate(device, result.device)

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val points = result.value
                    // A null or empty point list is treated the same as a failed request: the
                    // graph stays hidden.
                    if (!points.isNullOrEmpty()) {
                        if (graphView != null) {
                            // Errors thrown while drawing are logged and the graph is hidden,
                            // rather than reaching the outer catch.
                            try {
                                graphView.setData(points, graphType, sensor)
                                graphView.visibility = View.VISIBLE
                                host.addLogMessage("График $graphType ($resolvedType): ${points.size} значений")
                            } catch (e: Exception) {
                                host.addLogMessage("Ошибка отображения графика: ${e.message}")
                                graphView.visibility = View.GONE
                            }
                        } else {
                            host.addLogMessage("GraphView не найден")
                        }
                    } else {
                        // A null raw response means no reply arrived, which is logged as a
                        // timeout; a reply with no usable points is logged as missing data.
                        val reason = if (result.rawResponse == null) {
                            "таймаут ожидания ответа"
                        } else {
                            "данные не получены"
                        }
                        host.addLogMessage("График $resolvedType: $reason")
                        if (graphView != null) {
                            graphView.visibility = View.GONE
                        }
                    }
                }
            } catch (e: Exception) {
                // Any error from parsing or fetching ends on the main thread with the progress bar
                // and the graph hidden and the message logged.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    graphView?.visibility = View.GONE
                    host.addLogMessage("Ошибка при загрузке графика: ${e.message}")
                }
            }
        }
    }
}
