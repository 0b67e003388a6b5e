package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/** The newest app version the server offers; url is relative to the API base URL. */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
)
