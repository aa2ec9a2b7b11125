package com.example.relebot.command

object ProtocolJson {
    /**
     * Key read by optDevMsg, kept here so callers share one spelling.
     */
    const val DEV_MSG = "DevMsg"
}
