/*
 * Carries one order, with its line items and allowed status transitions, through
 * kotlinx.serialization; amounts are Long values and timestamps stay unparsed strings.
 */
package kz.dalrito.store.data

import kotlinx.serialization.Serializable

/**
 * Parameters with defaults may be absent from the input; decoding fails if any parameter without a
 * default, such as id or createdAt, is missing.
 */
@Serializable
data class OrderDto(
    val id: String,
    val number: String,
    val organizationId: String,
    val organizationName: String = "",
    val status: String,
    val currency: String,
    val subtotalMinor: Long,
    val totalMinor: Long,
    val minOrderAmountMinor: Long = 0,
    val comment: String? = null,
    val cancelReason: String? = null,
    val createdAt: String,
    val submittedAt: String? = null,
    val deliveredAt: String? = null,
    val availableTransitions: List<String> = emptyList(),
    val items: List<OrderItemDto> = emptyList(),
)
