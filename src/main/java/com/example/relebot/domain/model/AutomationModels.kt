package com.example.relebot.domain.model
