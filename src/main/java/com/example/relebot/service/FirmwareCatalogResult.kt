/*
 * Represents a firmware catalog lookup as either a manifest, a not-published message or an error
 * message.
 */
package com.example.relebot.service

import com.example.relebot.api.FirmwareLatestResponse

sealed class FirmwareCatalogResult {
    data class Ok(val manifest: FirmwareLatestResponse) : FirmwareCatalogResult()
    data class NotPublished(val message: String) : FirmwareCatalogResult()
    data class Error(val message: String) : FirmwareCatalogResult()
}
