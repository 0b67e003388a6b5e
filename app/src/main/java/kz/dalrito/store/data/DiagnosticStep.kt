package kz.dalrito.store.data

/** Result of one diagnostic step. */
data class DiagnosticStep(val check: DiagCheck, val ok: Boolean, val detail: String)
