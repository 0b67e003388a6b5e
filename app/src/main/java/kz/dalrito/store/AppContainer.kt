/*
 * Builds the app's object graph once per process: the session stores, the HTTP client with the
 * bearer token and its renewal, the Retrofit API, the repositories, the diagnostics, the update
 * checker, and the factory that AppRoot's view models come from. The server's address is
 * BuildConfig.API_BASE_URL unless the JVM system property store.api.baseUrl points elsewhere.
 */
package kz.dalrito.store

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kz.dalrito.store.data.ApiResult
import kz.dalrito.store.data.AuthRepository
import kz.dalrito.store.data.CatalogRepository
import kz.dalrito.store.data.OrdersRepository
import kz.dalrito.store.data.RefreshRequest
import kz.dalrito.store.data.ServerDiagnostics
import kz.dalrito.store.data.SessionState
import kz.dalrito.store.data.TokenStore
import kz.dalrito.store.data.UpdateChecker
import kz.dalrito.store.data.VtaApi
import kz.dalrito.store.data.safeCall
import kz.dalrito.store.ui.AuthViewModel
import kz.dalrito.store.ui.CatalogViewModel
import kz.dalrito.store.ui.OrdersViewModel
import kz.dalrito.store.ui.UpdateViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

class AppContainer(context: Context) {
    val baseUrl: String = System.getProperty("store.api.baseUrl") ?: BuildConfig.API_BASE_URL

    private val tokens = TokenStore(context)
    private val session = SessionState()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokens.accessToken
            val request = chain.request()
            chain.proceed(if (token == null) request else request.withToken(token))
        }
        .authenticator { _, response -> renew(response) }
        .build()

    private val api: VtaApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(VtaApi::class.java)

    private val authRepository = AuthRepository(api, tokens, session)
    private val catalogRepository = CatalogRepository(api)
    private val ordersRepository = OrdersRepository(api)
    private val diagnostics = ServerDiagnostics(api, baseUrl)
    private val updateChecker = UpdateChecker(http, baseUrl, File(context.cacheDir, "updates"))

    val viewModelFactory = viewModelFactory {
        initializer { AuthViewModel(authRepository, diagnostics) }
        initializer { CatalogViewModel(catalogRepository, ordersRepository) }
        initializer { OrdersViewModel(ordersRepository) }
        initializer { UpdateViewModel(updateChecker) }
    }

    /**
     * Answers a 401: retries with a token that another call has renewed meanwhile, else renews the
     * session through VtaApi.refresh. When the server refuses the renewal, the session is over.
     */
    private fun renew(response: Response): Request? {
        val request = response.request
        if (request.url.encodedPath.contains("/auth/") || response.priorResponse != null) return null
        return synchronized(this) { renewLocked(request) }
    }

    private fun renewLocked(request: Request): Request? {
        val current = tokens.accessToken
        if (current != null && request.header("Authorization") != "Bearer $current") return request.withToken(current)
        val refreshToken = tokens.refreshToken ?: return null
        return when (val result = runBlocking { safeCall { api.refresh(RefreshRequest(refreshToken)) } }) {
            is ApiResult.Ok -> {
                tokens.save(result.value)
                request.withToken(result.value.accessToken)
            }
            is ApiResult.Err -> {
                if (result.code != "network_error") {
                    tokens.clear()
                    session.markExpired()
                }
                null
            }
        }
    }

    private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()
}
