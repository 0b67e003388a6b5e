/*
 * Forwards catalog requests (categories, product search with optional category filter, and single
 * product lookup) to VtaApi, routing each through safeCall.
 */
package kz.dalrito.store.data

class CatalogRepository(private val api: VtaApi) {
    suspend fun categories() = safeCall { api.categories() }
    suspend fun products(search: String?, categoryId: String? = null) = safeCall { api.products(search, categoryId) }
    suspend fun product(id: String) = safeCall { api.product(id) }
}
