/*
 * Carries an optional current release plus a list of releases, which is empty by default.
 */
package com.example.relebot.api

data class AppReleaseListResponse(val current: AppReleaseInfo? = null, val items: List<AppReleaseInfo> = emptyList())
