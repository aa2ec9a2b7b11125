package com.example.relebot.ui.dialog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.example.relebot.R
import com.example.relebot.databinding.DialogApModeSwitchBinding
import com.example.relebot.databinding.DialogStaModeSwitchBinding
import com.example.relebot.service.NetworkInterfaceUtils

/**
 * Wi‑Fi телефона: текущая сеть, подключение к сети устройства, подсказки при смене режима
 * устройства (клиент / точка доступа) и переход в настройки Wi‑Fi.
 */
class WifiConnectionHelper(
    private val host: MainActivityUiHost
) {
    private val activity: AppCompatActivity get() = host.hostActivity

    /** ssid is empty when the system does not disclose it; subnetIp is the phone's /24 network. */
    data class WifiInfo(val ssid: String, val subnetIp: String)

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Null when Wi‑Fi is off or the phone has no IPv4 address on any network. */
    fun getCurrentWifiInfo(): WifiInfo? {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        if (!wifiManager.isWifiEnabled) return null
        val localIp = NetworkInterfaceUtils.findLocalIpv4Address()?.hostAddress ?: return null
        @Suppress("DEPRECATION")
        val ssid = wifiManager.connectionInfo?.ssid?.trim('"')
            ?.takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }
            .orEmpty()
        return WifiInfo(ssid, localIp.substringBeforeLast('.') + ".0")
    }

    /**
     * Asks the system to join the network. Without CHANGE_WIFI_STATE the host requests it first and
     * calls this again once it is granted; before Android 10 the user connects by hand.
     */
    fun connectToWifiNetwork(ssid: String, password: String) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            host.requestWifiStatePermission(ssid, password)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ssid.isBlank()) {
            showManualConnectionDialog(ssid)
            return
        }
        // A WPA2 passphrase must have 8–63 characters; any other password gets the manual path.
        val specifier = try {
            WifiNetworkSpecifier.Builder().setSsid(ssid).apply {
                if (password.isNotEmpty()) setWpa2Passphrase(password)
            }.build()
        } catch (_: IllegalArgumentException) {
            showManualConnectionDialog(ssid)
            return
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        val cm = activity.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        cancelMonitoring()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The device network has no internet, so the app's sockets are bound to it.
                cm.bindProcessToNetwork(network)
                activity.runOnUiThread {
                    host.addLogMessage("Wi‑Fi: подключено к «$ssid»")
                    host.startScan()
                }
            }

            override fun onUnavailable() {
                activity.runOnUiThread {
                    host.addLogMessage("Wi‑Fi: сеть «$ssid» недоступна")
                    showHotspotSettingsDialog(ssid, password)
                }
            }
        }
        networkCallback = callback
        cm.requestNetwork(request, callback, CONNECT_TIMEOUT_MS)
    }

    /** Stops a pending connection request and releases the network bound by it. */
    fun cancelMonitoring() {
        val callback = networkCallback ?: return
        networkCallback = null
        val cm = activity.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        cm.bindProcessToNetwork(null)
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Already unregistered by the system after onUnavailable.
        }
    }

    fun openWifiSettings() {
        try {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (_: Exception) {
            host.addLogMessage("Не удалось открыть настройки Wi‑Fi")
        }
    }

    fun showManualConnectionDialog(ssid: String) {
        val name = ssid.ifBlank { "устройства" }
        AlertDialog.Builder(activity)
            .setTitle("Подключение к Wi‑Fi")
            .setMessage("Подключите телефон к сети «$name» в настройках Wi‑Fi, затем вернитесь в приложение.")
            .setPositiveButton("Настройки Wi‑Fi") { _, _ -> openWifiSettings() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Device switched to client mode: it joins [wifiName]; the phone should join it too. */
    fun showStaModeSwitchDialog(ssid: String, wifiName: String, password: String, onConnect: () -> Unit) {
        val binding = DialogStaModeSwitchBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity).setView(binding.root).create()
        binding.tvMessage.text =
            "Устройство подключится к сети «$wifiName». Подключите телефон к той же сети, чтобы продолжить работу с ним."
        // Without a network name there is nothing to join.
        binding.btnConnect.isEnabled = ssid.isNotBlank()
        bindSwitchButtons(dialog, binding.btnCancel, binding.btnConnect, onConnect)
        dialog.show()
    }

    /** Device switched to access-point mode: the phone joins the device network [apName]. */
    fun showApModeSwitchDialog(ssid: String, apName: String, password: String, onConnect: () -> Unit) {
        val binding = DialogApModeSwitchBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity).setView(binding.root).create()
        val passText = if (password.isNotEmpty()) ", пароль «$password»" else ""
        binding.tvMessage.text =
            "Устройство включит точку доступа «$apName»$passText. Подключитесь к этой сети, чтобы продолжить работу с ним."
        binding.btnConnect.isEnabled = ssid.isNotBlank()
        bindSwitchButtons(dialog, binding.btnCancel, binding.btnConnect, onConnect)
        dialog.show()
    }

    private fun bindSwitchButtons(dialog: AlertDialog, btnCancel: Button, btnConnect: Button, onConnect: () -> Unit) {
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConnect.setOnClickListener {
            dialog.dismiss()
            onConnect()
        }
    }

    /** The network was not found: it may be the phone's own hotspot, which must be switched on. */
    private fun showHotspotSettingsDialog(ssid: String, password: String) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_hotspot_settings, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        val passText = if (password.isNotEmpty()) ", пароль «$password»" else ""
        view.findViewById<TextView>(R.id.tvMessage).text =
            "Сеть «$ssid» не найдена. Если это точка доступа телефона, включите её: имя «$ssid»$passText."
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnCreateHotspot).setOnClickListener {
            dialog.dismiss()
            try {
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (_: Exception) {
                openWifiSettings()
            }
        }
        dialog.show()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 30_000
    }
}
