/*
 * Serializable category tree node whose children nest recursively; omitted fields take defaults.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: String,
    val parentId: String? = null,
    val name: String,
    val sortOrder: Int = 0,
    val children: List<CategoryDto> = emptyList(),
)
