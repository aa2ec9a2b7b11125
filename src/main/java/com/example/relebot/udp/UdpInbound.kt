/*
 * Carries one received UDP text payload with sender IP, receive time and packet count.
 */
package com.example.relebot.udp

data class UdpInbound(
    val fromIp: String,
    val payload: String,
    val receivedAtMs: Long,
    val packetNumber: Long = 0L,
)
