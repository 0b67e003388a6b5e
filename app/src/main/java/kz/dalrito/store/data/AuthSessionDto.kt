package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/** Сессия: пара токенов + профиль пользователя. */
@Serializable
data class AuthSessionDto(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSec: Int,
    val user: AuthUserDto,
)
