package kz.dalrito.store.ui

import java.io.File
import kz.dalrito.store.data.UpdateInfo

/** UI-состояние проверки/скачивания обновления. */
data class UpdateUiState(
    val checking: Boolean = false,
    val available: UpdateInfo? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val apkFile: File? = null,
    val error: String? = null,
)
