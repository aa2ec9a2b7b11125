package com.example.relebot.api

data class LoginRequest(val username: String, val password: String)
