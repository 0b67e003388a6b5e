/*
 * Checks connectivity to the configured server in a fixed order and collects each result as a
 * DiagnosticStep in a DiagnosticReport. run parses baseUrl once, derives host, scheme and port
 * from it, and records the URL and protocol checks first. If no host can be parsed, it stops
 * there. Otherwise it adds DNS resolution, a raw TCP connect and a real health request through
 * VtaApi. Each step catches its own failures, so one failed check never stops the later ones.
 */
package kz.dalrito.store.data

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class ServerDiagnostics(
    private val api: VtaApi,
    /** Адрес, по которому приложение ходит на сервер — показывается в отчёте как есть. */
    private val baseUrl: String,
) {
    /**
     * Everything runs on the IO dispatcher because the DNS lookup and socket connect block the
     * thread.
     */
    suspend fun run(): DiagnosticReport = withContext(Dispatchers.IO) {
        val steps = mutableListOf<DiagnosticStep>()
        // A malformed or blank URL gives a null uri or host, so the BaseUrl step fails instead of
        // throwing.
        val uri = runCatching { URI(baseUrl) }.getOrNull()
        val host = uri?.host
        val isHttps = uri?.scheme == "https"
        val isEmulatorLoopback = host == "10.0.2.2" || host == "localhost" || host == "127.0.0.1"
        val port = (uri?.port?.takeIf { it > 0 }) ?: if (isHttps) 443 else 80

        // 1. Base URL задан и разбирается
        steps += DiagnosticStep(
            check = DiagCheck.BaseUrl,
            ok = host != null,
            detail = if (baseUrl.isBlank()) "не задан (пустая строка)" else baseUrl,
        )

        // 2. Протокол. http без TLS считается ошибкой: Android блокирует
        //    cleartext-трафик. localhost/эмулятор — исключение.
        val protocolOk = isHttps || isEmulatorLoopback
        steps += DiagnosticStep(
            check = DiagCheck.Protocol,
            ok = protocolOk,
            detail = when {
                isHttps -> "https — TLS"
                isEmulatorLoopback -> "http (локальная отладка, разрешено только для эмулятора)"
                else -> "http без TLS — Android блокирует незащищённый трафик, нужен https"
            },
        )

        // The DNS, TCP and health checks need a host, so without one the report holds only the
        // first two steps.
        if (host == null) return@withContext DiagnosticReport(baseUrl, steps)

        // 3. DNS — имя разрешается в IP
        steps += dnsStep(host)
        // 4. TCP — хост доступен на порту
        steps += tcpStep(host, port)
        // 5. Health — настоящий HTTP-запрос (именно он включает TLS-рукопожатие)
        steps += healthStep()

        DiagnosticReport(baseUrl, steps)
    }

    private suspend fun dnsStep(host: String): DiagnosticStep = try {
        val addrs = InetAddress.getAllByName(host).joinToString { it.hostAddress ?: "?" }
        DiagnosticStep(DiagCheck.Dns, true, "$host → $addrs")
    } catch (e: UnknownHostException) {
        DiagnosticStep(DiagCheck.Dns, false, "имя не разрешается: ${e.message ?: host}")
    } catch (e: Exception) {
        DiagnosticStep(DiagCheck.Dns, false, e.message ?: e.javaClass.simpleName)
    }

    /**
     * Opens and closes a plain socket. This proves the port accepts connections but performs no
     * TLS or HTTP.
     */
    private fun tcpStep(host: String, port: Int): DiagnosticStep = try {
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        DiagnosticStep(DiagCheck.Tcp, true, "TCP $host:$port открыт")
    } catch (e: Exception) {
        DiagnosticStep(DiagCheck.Tcp, false, "TCP $host:$port недоступен: ${e.message ?: e.javaClass.simpleName}")
    }

    private suspend fun healthStep(): DiagnosticStep = try {
        val started = System.currentTimeMillis()
        val h = api.health()
        val ms = System.currentTimeMillis() - started
        // A successful call still fails this step unless status is exactly "ok". Missing fields
        // are shown as "?".
        DiagnosticStep(
            check = DiagCheck.Health,
            ok = h.status == "ok",
            detail = "HTTP 200 за $ms мс · status=${h.status ?: "?"} · db=${h.db ?: "?"} · v${h.version ?: "?"}",
        )
    } catch (e: HttpException) {
        DiagnosticStep(DiagCheck.Health, false, "сервер ответил HTTP ${e.code()}")
    } catch (e: SSLException) {
        // SSLException is caught before the generic Exception so that certificate and handshake
        // failures get their own label.
        DiagnosticStep(DiagCheck.Health, false, "TLS-ошибка: ${e.message ?: "сертификат/рукопожатие"}")
    } catch (e: Exception) {
        DiagnosticStep(DiagCheck.Health, false, e.message ?: e.javaClass.simpleName)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5000
    }
}
