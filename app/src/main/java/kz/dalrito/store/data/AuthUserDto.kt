/*
 * User record carried through kotlinx serialization; organizationId defaults to null when the
 * field is absent.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthUserDto(
    val id: String,
    val phone: String,
    val fullName: String,
    val role: String,
    val tenantId: String,
    val organizationId: String? = null,
)
