package com.example.relebot.network

/** Публичные адреса (HTTPS API и MQTT-брокер). */
object ServerEndpoints {
    const val API_HOST = "app-server.example"
    const val API_BASE_URL = "https://$API_HOST/api/"

    const val MQTT_HOST = "app-server.example"
    /**
     * Plain TCP port; ConnectionProbe only checks that a connect succeeds.
     */
    const val MQTT_PORT = 1883
}
