/*
 * Retrofit service exposing the store backend's endpoints as suspend functions: a health check,
 * phone-code login, the product catalog and orders. Login runs as request-code and then verify,
 * which yields a session that refresh later renews. In products, a null search or categoryId is
 * dropped from the query string by Retrofit, so both filters are optional. An order is first
 * created and then submitted by id in a separate call.
 */
package kz.dalrito.store.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VtaApi {

    @GET("health")
    suspend fun health(): HealthDto

    // ── auth ──
    @POST("auth/request-code")
    suspend fun requestCode(@Body body: RequestCodeRequest): RequestCodeResponse

    /**
     * Exchanges the phone and code for a session.
     */
    @POST("auth/verify")
    suspend fun verify(@Body body: VerifyRequest): AuthSessionDto

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): AuthSessionDto

    @GET("me")
    suspend fun me(): AuthUserDto

    // ── catalog ──
    @GET("products")
    suspend fun products(
        @Query("search") search: String? = null,
        @Query("categoryId") categoryId: String? = null,
        @Query("pageSize") pageSize: Int = 100,
    ): PaginatedProducts

    @GET("products/{id}")
    suspend fun product(@Path("id") id: String): ProductDto

    @GET("categories")
    suspend fun categories(): List<CategoryDto>

    // ── orders ──
    @GET("orders")
    suspend fun orders(@Query("pageSize") pageSize: Int = 50): PaginatedOrders

    @POST("orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): OrderDto

    /**
     * Sends the caller's key as an Idempotency-Key header, so a retried submit can reuse the same
     * value.
     */
    @POST("orders/{id}/submit")
    suspend fun submitOrder(
        @Path("id") orderId: String,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): OrderDto
}
