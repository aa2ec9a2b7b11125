package com.example.relebot.api

data class RegisterRequest(val username: String, val password: String)
