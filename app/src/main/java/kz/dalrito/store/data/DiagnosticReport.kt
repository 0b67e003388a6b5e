/*
 * Groups diagnostic step results for one base URL.
 */
package kz.dalrito.store.data

data class DiagnosticReport(
    val baseUrl: String,
    val steps: List<DiagnosticStep>,
) {
    /**
     * Recomputed on each read; also true when steps is empty.
     */
    val allOk: Boolean get() = steps.all { it.ok }
}
