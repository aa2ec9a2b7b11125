package com.example.relebot.service

import com.example.relebot.api.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Каталог прошивок на сервере: `firmware/latest` (актуальная и предыдущая для отката).
 */
class FirmwareCatalogService {

    suspend fun fetchLatest(): FirmwareCatalogResult = withContext(Dispatchers.IO) {
        try {
            val response = ApiClient.service.getFirmwareLatest()
            val manifest = response.body()
            when {
                // 404: для канала ничего не опубликовано.
                response.code() == 404 ->
                    FirmwareCatalogResult.NotPublished("На сервере нет опубликованной прошивки.")
                !response.isSuccessful || manifest == null ->
                    FirmwareCatalogResult.Error("Сервер обновлений ответил HTTP ${response.code()}")
                !manifest.error.isNullOrBlank() -> FirmwareCatalogResult.Error(manifest.error)
                manifest.version.isNullOrBlank() || manifest.url.isNullOrBlank() ->
                    FirmwareCatalogResult.NotPublished("На сервере нет опубликованной прошивки.")
                else -> FirmwareCatalogResult.Ok(manifest)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FirmwareCatalogResult.Error("Сервер обновлений недоступен: ${e.localizedMessage}")
        }
    }
}

/**
 * Сравнивает версии прошивки по числовым частям через точку: "1.10.0" > "1.9.2", "1.3" == "1.3.0".
 * Неизвестная (null или пустая) версия младше любой известной.
 */
fun compareFirmwareVersions(left: String?, right: String?): Int {
    fun parts(v: String?): List<Int> = v?.trim()?.removePrefix("v")?.takeIf { it.isNotEmpty() }
        ?.split('.')?.map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        .orEmpty()
    val a = parts(left)
    val b = parts(right)
    if (a.isEmpty() || b.isEmpty()) return a.isNotEmpty().compareTo(b.isNotEmpty())
    for (i in 0 until maxOf(a.size, b.size)) {
        val c = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
