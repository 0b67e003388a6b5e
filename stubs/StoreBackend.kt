/*
 * Stand-in for the store's backend, which can't be had here: a small working HTTP server on
 * 127.0.0.1 that the tests and the README's start example run in-process. It serves what VtaApi
 * declares under /api/v1/ (phone-code login with rotating refresh tokens, the catalog, orders with
 * an idempotent submit) plus the app update offer and its file, on the JDK's built-in HttpServer.
 * Users, the organization, categories, products, seed orders, the minimum order amount and the
 * update offer come from store-backend.json on the classpath; everything else lives in memory.
 */
package kz.dalrito.store.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val PREFIX = "/api/v1/"
private const val CODE_TTL_SEC = 300
private const val MAX_WRONG_CODES = 5

private val json = Json { encodeDefaults = true }

class StoreBackend(private val port: Int = 0) {
    private val data = loadData()
    private val lock = Any()
    private val codes = HashMap<String, PendingCode>()
    private val accessTokens = HashMap<String, Issued>()
    private val refreshTokens = HashMap<String, User>()
    private val orders = data.orders.mapTo(ArrayList()) { buildOrder(data.organization.id, it) } // oldest first
    private val submits = HashMap<Pair<String, String>, Reply>()
    private var nextNumber = 1001
    private val fileBytes by lazy {
        val pattern = "store-${data.update.versionName};".toByteArray()
        ByteArray(data.update.size) { pattern[it % pattern.size] }
    }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:<port>/api/v1/", valid after [start]. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}$PREFIX"

    fun start(): StoreBackend {
        val pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Every access token issued so far is now expired: the next call with it gets 401. */
    fun expireAccessTokens() {
        synchronized(lock) { accessTokens.clear() }
    }

    /** Every refresh token issued so far is refused from now on. */
    fun revokeRefreshTokens() {
        synchronized(lock) { refreshTokens.clear() }
    }

    /** Requests whose decoded path and query contain the first text are answered that many ms late. */
    @Volatile var slow: Pair<String, Long>? = null

    /** The bytes served as the offered update file: a repeated pattern, not a real APK. */
    fun updateFileBytes(): ByteArray = fileBytes.copyOf()

    private fun handle(exchange: HttpExchange) = exchange.use { ex ->
        // The body is read and the answer written outside the lock; only the state work is serialized.
        val reply = try {
            val body = ex.requestBody.readBytes().decodeToString()
            synchronized(lock) { route(ex.requestMethod, ex.requestURI, ex.requestHeaders, body) }
        } catch (e: ApiError) {
            e.reply
        } catch (e: Exception) {
            errorReply(500, "internal_error", e.toString())
        }
        slow?.let { (text, millis) -> if (text in "${ex.requestURI.path}?${ex.requestURI.query}") Thread.sleep(millis) }
        ex.responseHeaders.set("Content-Type", reply.type)
        // One request a connection: the JDK server now and then stalls a request on a reused one.
        ex.responseHeaders.set("Connection", "close")
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun route(method: String, uri: URI, headers: Headers, body: String): Reply {
        val path = uri.path.removePrefix(PREFIX)
        val id = path.split('/').getOrElse(1) { "" }
        val query = queryOf(uri)
        // Open endpoints answer at once; the others pick their action first, so that an unknown
        // path is a 404 even without a token.
        val action: (User) -> Reply = when ("$method $path") {
            "GET health" -> return reply(mapOf("status" to "ok", "db" to "ok", "version" to "stub"))
            "POST auth/request-code" -> return requestCode(parse(body))
            "POST auth/verify" -> return verify(parse(body))
            "POST auth/refresh" -> return refresh(parse(body))
            "GET app/update" -> return updateInfo()
            "GET app/files/${data.update.file}" ->
                return Reply(200, fileBytes, "application/vnd.android.package-archive")
            "GET me" -> { user -> reply(user) }
            "GET categories" -> { _ -> reply(data.categories) }
            "GET products" -> { _ -> products(query) }
            "GET products/$id" -> { _ -> reply(data.products.firstOrNull { it.id == id } ?: throw notFound()) }
            "GET orders" -> { user ->
                val own = orders.filter { it.organizationId == user.organizationId }.asReversed()
                val size = pageSize(query, 50)
                reply(Page(own.take(size), own.size, 1, size))
            }
            "POST orders" -> { user -> createOrder(user, body) }
            "POST orders/$id/submit" -> { user -> submit(user, id, headers.getFirst("Idempotency-Key")) }
            else -> throw notFound()
        }
        return action(authorize(headers))
    }

    // ── auth ──

    private fun requestCode(body: JsonObject): Reply {
        val phone = body.str("phone")
        if (phone == null || !Regex("""\+7\d{10}""").matches(phone)) {
            throw ApiError(400, "phone_invalid", "Неверный формат телефона")
        }
        if (data.users.none { it.phone == phone }) throw ApiError(404, "user_not_found", "Пользователь не найден")
        val now = System.currentTimeMillis()
        val pending = codes[phone]
        if (pending != null && now - pending.sentAt < data.resendAfterSec * 1000L) {
            throw ApiError(429, "sms_rate_hour", "Код уже отправлен, повторите позже")
        }
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = PendingCode(code, now)
        return reply(
            buildJsonObject {
                put("expiresInSec", CODE_TTL_SEC)
                put("resendAfterSec", data.resendAfterSec)
                put("devCode", code)
            },
        )
    }

    private fun verify(body: JsonObject): Reply {
        val phone = body.str("phone").orEmpty()
        val pending = codes[phone]
        if (pending == null || System.currentTimeMillis() - pending.sentAt > CODE_TTL_SEC * 1000L) {
            codes.remove(phone)
            throw ApiError(400, "code_expired", "Код истёк, запросите новый")
        }
        if (pending.wrongTries >= MAX_WRONG_CODES) throw ApiError(429, "code_locked", "Слишком много попыток")
        if (body.str("code") != pending.code) {
            pending.wrongTries++
            throw ApiError(400, "invalid_code", "Неверный код")
        }
        codes.remove(phone)
        return issueSession(data.users.first { it.phone == phone })
    }

    private fun refresh(body: JsonObject): Reply =
        issueSession(refreshTokens.remove(body.str("refreshToken").orEmpty()) ?: throw invalidToken())

    private fun issueSession(user: User): Reply {
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), data.accessTtlSec, user)
        accessTokens[session.accessToken] = Issued(user, System.currentTimeMillis())
        refreshTokens[session.refreshToken] = user
        return reply(session)
    }

    private fun authorize(headers: Headers): User {
        val header = headers.getFirst("Authorization").orEmpty()
        val issued = accessTokens[header.removePrefix("Bearer ")]?.takeIf { header.startsWith("Bearer ") }
        if (issued == null || System.currentTimeMillis() - issued.at >= data.accessTtlSec * 1000L) {
            throw invalidToken()
        }
        return issued.user
    }

    private fun updateInfo() = reply(
        buildJsonObject {
            put("versionCode", System.getProperty("stub.update.versionCode")?.toInt() ?: data.update.versionCode)
            put("versionName", data.update.versionName)
            put("url", "app/files/${data.update.file}")
            put("size", data.update.size)
        },
    )

    // ── catalog and orders ──

    private fun products(query: Map<String, String>): Reply {
        val search = query["search"]?.lowercase()
        val categoryIds = query["categoryId"]?.let { id ->
            setOf(id) + data.categories.filter { it.id == id }.flatMap { c -> c.children.map { it.id } }
        }
        val found = data.products.filter {
            it.isActive &&
                (search == null || search in it.name.lowercase() || search in it.sku.lowercase()) &&
                (categoryIds == null || it.categoryId in categoryIds)
        }
        val size = pageSize(query, 100)
        return reply(Page(found.take(size), found.size, 1, size))
    }

    private fun createOrder(user: User, body: String): Reply {
        val request = try {
            json.decodeFromString<CreateOrder>(body)
        } catch (e: Exception) {
            throw validation("Некорректный запрос")
        }
        val spec = OrderSpec("A-$nextNumber", "draft", request.comment, createdAt = now(), items = request.items)
        val order = buildOrder(user.organizationId.orEmpty(), spec)
        nextNumber++
        orders += order
        return reply(order, 201)
    }

    /** Prices [spec]'s lines; refuses an empty order, an unknown or unpriced product, a quantity <= 0. */
    private fun buildOrder(organizationId: String, spec: OrderSpec): Order {
        if (spec.items.isEmpty()) throw validation("Заказ пуст")
        val items = spec.items.map { input ->
            val product = data.products.firstOrNull { it.id == input.productId }
                ?: throw validation("Товар не найден: ${input.productId}")
            val price = product.price ?: throw validation("У товара нет цены: ${product.name}")
            if (!(input.quantity > 0)) throw validation("Количество должно быть больше нуля")
            OrderItem(
                UUID.randomUUID().toString(), product.id, product.name, product.sku, product.unit, input.quantity,
                price.amountMinor, Math.round(price.amountMinor * input.quantity), price.currency,
            )
        }
        val subtotal = items.sumOf { it.lineTotalMinor }
        return Order(
            UUID.randomUUID().toString(), spec.number, organizationId, data.organization.name, spec.status, "KZT",
            subtotal, subtotal, data.minOrderAmountMinor, spec.comment, spec.cancelReason, spec.createdAt,
            spec.submittedAt, spec.deliveredAt, transitions(spec.status), items,
        )
    }

    private fun submit(user: User, id: String, key: String?): Reply {
        if (key.isNullOrBlank()) throw validation("Нет заголовка Idempotency-Key")
        val index = orders.indexOfFirst { it.id == id && it.organizationId == user.organizationId }
        if (index < 0) throw notFound()
        submits[id to key]?.let { return it }
        val order = orders[index]
        if (order.status != "draft") throw ApiError(409, "validation_error", "Заказ уже отправлен или закрыт")
        val result = if (order.totalMinor < order.minOrderAmountMinor) {
            errorReply(422, "min_order_amount_not_reached", "Сумма заказа меньше минимальной")
        } else {
            orders[index] = order.copy(
                status = "submitted",
                submittedAt = now(),
                availableTransitions = transitions("submitted"),
            )
            reply(orders[index])
        }
        submits[id to key] = result
        return result
    }
}

// ── helpers ──

private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

private class ApiError(status: Int, code: String, message: String) : Exception(message) {
    val reply = errorReply(status, code, message)
}

private class PendingCode(val code: String, val sentAt: Long, var wrongTries: Int = 0)

private class Issued(val user: User, val at: Long)

private fun errorReply(status: Int, code: String, message: String): Reply {
    val body = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    }
    return Reply(status, body.toString().toByteArray())
}

private inline fun <reified T> reply(value: T, status: Int = 200) =
    Reply(status, json.encodeToString(value).toByteArray())

private fun notFound() = ApiError(404, "not_found", "Не найдено")

private fun invalidToken() = ApiError(401, "invalid_token", "Сессия недействительна, войдите снова")

private fun validation(message: String) = ApiError(400, "validation_error", message)

private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

private fun transitions(status: String) = when (status) {
    "draft" -> listOf("submit", "cancel")
    "submitted" -> listOf("cancel")
    else -> emptyList()
}

private fun parse(body: String): JsonObject = try {
    json.parseToJsonElement(body).jsonObject
} catch (e: Exception) {
    throw validation("Некорректный JSON")
}

private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun queryOf(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

private fun decode(part: String): String = URLDecoder.decode(part, Charsets.UTF_8)

private fun pageSize(query: Map<String, String>, default: Int) =
    query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: default

/** Reads the data file and fills in what follows from it: parent ids, category names, decimals. */
private fun loadData(): StubData {
    val stream = StoreBackend::class.java.getResourceAsStream("/store-backend.json")
        ?: error("store-backend.json is not on the classpath")
    val raw = json.decodeFromString<StubData>(stream.use { it.readBytes().decodeToString() })
    val names = raw.categories.flatMap { it.children + it }.associate { it.id to it.name }
    return raw.copy(
        categories = raw.categories.sortedBy { it.sortOrder }.map { parent ->
            parent.copy(children = parent.children.sortedBy { it.sortOrder }.map { it.copy(parentId = parent.id) })
        },
        products = raw.products.map {
            it.copy(categoryName = names[it.categoryId], quantityDecimals = if (it.unit == "kg") 3 else 0)
        },
    )
}

// ── JSON shapes, camelCase as in the app's DTOs ──

@Serializable
private data class StubData(
    val accessTtlSec: Int,
    val resendAfterSec: Int,
    val minOrderAmountMinor: Long,
    val organization: Organization,
    val users: List<User>,
    val categories: List<Category>,
    val products: List<Product>,
    val orders: List<OrderSpec> = emptyList(),
    val update: UpdateOffer,
)

@Serializable
private data class Organization(val id: String, val name: String)

@Serializable
private data class UpdateOffer(val versionCode: Int, val versionName: String, val file: String, val size: Int)

@Serializable
private data class User(
    val id: String,
    val phone: String,
    val fullName: String,
    val role: String,
    val tenantId: String,
    val organizationId: String? = null,
)

@Serializable
private data class Session(val accessToken: String, val refreshToken: String, val expiresInSec: Int, val user: User)

@Serializable
private data class Category(
    val id: String,
    val parentId: String? = null,
    val name: String,
    val sortOrder: Int = 0,
    val children: List<Category> = emptyList(),
)

@Serializable
private data class Price(val amountMinor: Long, val currency: String = "KZT", val priceListId: String = "pl-base")

@Serializable
private data class Product(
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
    val price: Price? = null,
)

@Serializable
private data class Page<T>(val items: List<T>, val total: Int, val page: Int, val pageSize: Int)

@Serializable
private data class ItemInput(val productId: String, val quantity: Double)

@Serializable
private data class CreateOrder(val items: List<ItemInput> = emptyList(), val comment: String? = null)

/** An order as the data file seeds it, and as a created one starts. */
@Serializable
private data class OrderSpec(
    val number: String,
    val status: String,
    val comment: String? = null,
    val cancelReason: String? = null,
    val createdAt: String,
    val submittedAt: String? = null,
    val deliveredAt: String? = null,
    val items: List<ItemInput>,
)

@Serializable
private data class OrderItem(
    val id: String,
    val productId: String,
    val name: String,
    val sku: String,
    val unit: String,
    val quantity: Double,
    val unitPriceMinor: Long,
    val lineTotalMinor: Long,
    val currency: String,
)

@Serializable
private data class Order(
    val id: String,
    val number: String,
    val organizationId: String,
    val organizationName: String,
    val status: String,
    val currency: String,
    val subtotalMinor: Long,
    val totalMinor: Long,
    val minOrderAmountMinor: Long,
    val comment: String?,
    val cancelReason: String?,
    val createdAt: String,
    val submittedAt: String?,
    val deliveredAt: String?,
    val availableTransitions: List<String>,
    val items: List<OrderItem>,
)
