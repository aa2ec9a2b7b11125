package com.example.relebot.api

import java.io.Closeable

/**
 * Точка доступа к API на время одного обращения: ApiGateway.address().use { it.api() }.
 */
object ApiGateway {
    class Address internal constructor() : Closeable {
        fun api(): ApiService = ApiClient.service

        // Nothing is held per call; the shared Retrofit client stays open.
        override fun close() = Unit
    }

    fun address(): Address = Address()
}
