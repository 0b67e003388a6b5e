/*
 * Holds one product record read through kotlinx.serialization, with an optional nested price.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/**
 * Id, categoryId, sku, name and unit have no defaults and must be present when decoding; any other
 * missing field takes its default, so isActive becomes true.
 */
@Serializable
data class ProductDto(
    val id: String,
    val categoryId: String,
    val categoryName: String? = null,
    val sku: String,
    val name: String,
    val shortDescription: String? = null,
    val unit: String,
    val quantityDecimals: Int = 0,
    val weightG: Int? = null,
    val shelfLifeDays: Int? = null,
    val isActive: Boolean = true,
    val images: List<String> = emptyList(),
    val coverImage: String? = null,
    val price: ProductPriceDto? = null,
)
