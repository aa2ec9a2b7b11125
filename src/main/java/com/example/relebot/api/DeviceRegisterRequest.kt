/*
 * Registration request in which the device id, name and type are all required and none can be
 * null.
 */
package com.example.relebot.api

data class DeviceRegisterRequest(
    val device_id: String,
    val name: String,
    val device_type: String
)
