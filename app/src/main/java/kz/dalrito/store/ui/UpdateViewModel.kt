/*
 * Runs the app's self-update flow: check() asks the checker for a newer build and publishes it in
 * the shared state flow, and download() fetches that build while streaming progress into the same
 * state. The dismiss, installed and consumeError calls clear fields once the UI has handled them,
 * and download() does nothing until a check has set available.
 */
package kz.dalrito.store.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kz.dalrito.store.BuildConfig
import kz.dalrito.store.data.UpdateCheckResult
import kz.dalrito.store.data.UpdateChecker

/** Проверка и самообновление приложения. */
class UpdateViewModel(private val checker: UpdateChecker) : ViewModel() {
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()
    /**
     * Guards against overlapping checks on its own, since silent checks never set the visible
     * checking flag.
     */
    private var checkingNow = false

    fun check(silent: Boolean) {
        if (checkingNow) return
        checkingNow = true
        if (!silent) _state.update { it.copy(checking = true, error = null) }
        viewModelScope.launch {
            when (val res = checker.check(BuildConfig.VERSION_CODE)) {
                is UpdateCheckResult.Available -> {
                    // Cleanup receives the new build's version code before the offer is published.
                    checker.cleanup(res.info.versionCode)
                    _state.update { it.copy(checking = false, available = res.info, error = null) }
                }
                // Silent checks report nothing for Latest or Failed; visible ones show the key
                // "update_latest" or the failure message.
                UpdateCheckResult.Latest ->
                    _state.update { it.copy(checking = false, error = if (silent) null else "update_latest") }
                is UpdateCheckResult.Failed ->
                    _state.update { it.copy(checking = false, error = if (silent) null else res.message) }
            }
            checkingNow = false
        }
    }

    fun download() {
        val info = _state.value.available ?: return
        // Repeated download requests while one is running are ignored.
        if (_state.value.downloading) return
        _state.update { it.copy(downloading = true, progress = 0f, error = null) }
        viewModelScope.launch {
            try {
                val file = checker.download(info) { p -> _state.update { it.copy(progress = p) } }
                _state.update { it.copy(downloading = false, apkFile = file) }
            } catch (e: Exception) {
                // Falls back to the key "download_failed" when the exception has no message.
                _state.update { it.copy(downloading = false, error = e.message ?: "download_failed") }
            }
        }
    }

    fun dismiss() { _state.update { it.copy(available = null, apkFile = null, error = null) } }
    fun installed() { _state.update { it.copy(available = null, downloading = false, progress = 0f, apkFile = null) } }
    fun consumeError() { _state.update { it.copy(error = null) } }
}
