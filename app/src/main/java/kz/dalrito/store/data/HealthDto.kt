package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/** Health check response; every field is optional. */
@Serializable
data class HealthDto(
    val status: String? = null,
    val db: String? = null,
    val version: String? = null,
)
