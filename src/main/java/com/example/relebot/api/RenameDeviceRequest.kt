/*
 * Carries the new device name; unlike the replies, new_name is required.
 */
package com.example.relebot.api

data class RenameDeviceRequest(val new_name: String)
