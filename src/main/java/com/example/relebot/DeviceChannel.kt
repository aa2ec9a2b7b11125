/*
 * Two-value enum naming the UDP and API device channels.
 */
package com.example.relebot

enum class DeviceChannel { UDP, API }
