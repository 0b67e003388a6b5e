package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/** One page of products. */
@Serializable
data class PaginatedProducts(val items: List<ProductDto> = emptyList())
