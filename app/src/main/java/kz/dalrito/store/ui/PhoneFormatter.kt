/*
 * Turns free-form phone input into the mask +7 (XXX) XXX-XX-XX while keeping the caret in place,
 * and converts input to E.164. Input goes through normalize, which removes a country prefix and
 * caps the national digits at ten, then through render, which places the digits into the mask.
 * formatWithCursor and cursorFor map the caret by counting digits, not characters, so separators
 * never move it. The object keeps no state between calls.
 */
package kz.dalrito.store.ui

/**
 * Маска телефона +7 (XXX) XXX-XX-XX. Нормализация — в E.164 (+7##########) для API.
 */
object PhoneFormatter {

    private const val MAX_NATIONAL_DIGITS = 10

    /**
     * Разбирает ввод в пару (национальные цифры, число отброшенных префиксных цифр).
     * Ведущий «+7» всегда считается префиксом страны. При [fromEnd] лишняя ведущая
     * «7»/«8» при длине больше 10 цифр тоже отбрасывается; результат обрезается до 10 цифр.
     */
    fun normalize(input: String, fromEnd: Boolean = true): Pair<String, Int> {
        val trimmed = input.trim()
        // Digits come from the raw input. Trimming matters only for the "+7" check, since
        // whitespace holds no digits.
        var digits = input.filter { it.isDigit() }
        var dropped = 0
        if (trimmed.startsWith("+7") && digits.startsWith("7")) {
            digits = digits.drop(1)
            dropped++
        }
        // For example, "87012345678" becomes "7012345678" with dropped = 1. With fromEnd false,
        // the 8 stays and take(10) cuts the final digit instead.
        if (fromEnd && digits.length > MAX_NATIONAL_DIGITS && (digits.startsWith("7") || digits.startsWith("8"))) {
            digits = digits.drop(1)
            dropped++
        }
        return digits.take(MAX_NATIONAL_DIGITS) to dropped
    }

    /** Рендерит до 10 нац. цифр в «+7 (XXX) XXX-XX-XX» (префикс +7 всегда). */
    fun render(digits: String): String {
        val d = digits.take(MAX_NATIONAL_DIGITS)
        val area = d.take(3)
        val exchange = d.drop(3).take(3)
        val subscriber = d.drop(6).take(2)
        val last = d.drop(8).take(2)

        return buildString {
            append("+7")
            if (area.isNotEmpty()) append(" (").append(area)
            // The closing parenthesis appears only once three area digits exist, so "70" renders
            // as "+7 (70".
            if (area.length == 3) append(")")
            if (exchange.isNotEmpty()) append(" ").append(exchange)
            if (subscriber.isNotEmpty()) append("-").append(subscriber)
            if (last.isNotEmpty()) append("-").append(last)
        }
    }

    /** Форматирует ввод без отслеживания курсора. */
    fun format(input: String): String = render(normalize(input).first)

    /**
     * Позиция курсора после k-й национальной цифры отрендеренной строки
     * (первая цифра текста — «7» префикса), с пропуском следующих разделителей.
     */
    fun cursorFor(text: String, k: Int): Int {
        // The digit after the "+" counts as the first digit, so k = 0 stops just past it. For "+7
        // (701) 23" with k = 3, the '1' at index 6 is matched, ") " is skipped, and the result is
        // 9.
        var seen = 0
        for (j in text.indices) {
            if (text[j].isDigit()) {
                seen++
                if (seen == k + 1) {
                    var p = j + 1
                    while (p < text.length && !text[p].isDigit()) p++
                    return p
                }
            }
        }
        return text.length
    }

    /**
     * Форматирует ввод и возвращает пару `(отрендеренный текст, позиция курсора)`.
     * Позиция — в терминах формы `+7 (XXX) XXX-XX-XX`.
     */
    fun formatWithCursor(input: String, cursor: Int): Pair<String, Int> {
        // A leading 7 or 8 beyond ten digits is treated as a prefix only when the caret is at the
        // end of the input.
        val (national, dropped) = normalize(input, fromEnd = cursor >= input.length)
        val text = render(national)
        // Цифры ввода до курсора; префиксные цифры, отброшенные normalize(), не засчитываются.
        val digitsBefore = input.take(cursor.coerceIn(0, input.length)).count { it.isDigit() }
        // For example, "+77012" with the caret at 6 counts 5 digits, minus 1 dropped, giving k = 4
        // and caret 10 in "+7 (701) 2".
        val k = (digitsBefore - dropped).coerceIn(0, national.length)
        return text to cursorFor(text, k)
    }

    /**
     * Клавиша «Назад», стирающая ближайшую ЦИФРУ перед курсором, а не разделитель.
     * Возвращает `(текст, новый курсор)`. Если цифр перед курсором нет — no-op.
     */
    fun removeDigitBefore(text: String, cursor: Int): Pair<String, Int> {
        val pos = cursor.coerceIn(0, text.length)
        var i = pos - 1
        // The returned text is not re-rendered, so the separators stay as they were.
        while (i >= 0 && !text[i].isDigit()) i--
        if (i < 0) return text to pos
        return text.removeRange(i, i + 1) to i
    }

    /** Для API: форматированный телефон → E.164 («+7##########») либо null. */
    fun toE164(input: String): String? {
        var digits = input.filter { it.isDigit() }
        if (digits.startsWith("8")) digits = "7" + digits.substring(1)
        else if (digits.length == MAX_NATIONAL_DIGITS) digits = "7$digits"
        // For example, "+7 (701) 234-56-78" and "8 701 234 56 78" both give "+77012345678". Any
        // other digit count returns null.
        return if (digits.matches(Regex("^7\\d{10}$"))) "+$digits" else null
    }
}
