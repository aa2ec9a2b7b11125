/*
 * Persists the auth token and username in a private SharedPreferences file behind a singleton.
 * init must run first, because every accessor uses the lateinit prefs. Writes go through edit,
 * which applies asynchronously by default.
 */
package com.example.relebot.api

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Manages storage of auth tokens and user info.
 */
object TokenManager {
    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_TOKEN = "jwt_token"
    private const val KEY_USERNAME = "username"

    /**
     * Reading before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getToken(): String? {
        return prefs.getString(KEY_TOKEN, null)
    }

    fun setToken(value: String?) {
        // Passing null removes the stored key.
        prefs.edit { putString(KEY_TOKEN, value) }
    }

    fun getUsername(): String? {
        return prefs.getString(KEY_USERNAME, null)
    }

    fun setUsername(value: String?) {
        prefs.edit { putString(KEY_USERNAME, value) }
    }

    fun getBearerToken(): String? {
        val token = getToken()
        // Token "abc" becomes "Bearer abc"; a blank token still gets the prefix.
        return if (token != null) "Bearer $token" else null
    }

    fun isLoggedIn(): Boolean {
        // Null, empty or whitespace-only tokens count as logged out.
        return !getToken().isNullOrBlank()
    }

    fun logout() {
        prefs.edit {
            remove(KEY_TOKEN)
            remove(KEY_USERNAME)
        }
    }
}
