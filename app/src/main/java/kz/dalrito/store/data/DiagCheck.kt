package kz.dalrito.store.data

/** Шаги диагностики. */
enum class DiagCheck { BaseUrl, Protocol, Dns, Tcp, Health }
