/*
 * Holds one app release entry; every field but version may be null.
 */
package com.example.relebot.api

data class AppReleaseInfo(
    val version: String = "",
    val file: String? = null,
    val size: Long? = null,
    val mtime: String? = null,
    val download_url: String? = null,
    val notes: String? = null
)
