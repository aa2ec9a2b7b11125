/*
 * Delegates cancelling a command by id to the repository's suspending server call.
 */
package com.example.relebot

import com.example.relebot.api.ApiCommandRepository

suspend fun cancelCommandOnServer(
    repository: ApiCommandRepository,
    commandId: Long,
) {
    repository.cancelCommandOnServer(commandId)
}
