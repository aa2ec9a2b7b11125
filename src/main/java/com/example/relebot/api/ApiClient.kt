package com.example.relebot.api

import com.example.relebot.network.ServerEndpoints
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit-клиент облачного API: база ServerEndpoints.API_BASE_URL, JSON через Gson.
 */
object ApiClient {
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ServerEndpoints.API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
