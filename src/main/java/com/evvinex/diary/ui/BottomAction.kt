/*
 * Gives each of four actions a Russian text label and a single-character glyph.
 */
package com.evvinex.diary.ui

private enum class BottomAction(val label: String, val glyph: String) {
    Back("Назад", "←"),
    Forward("Вперёд", "→"),
    Home("Домой", "⌂"),
    Refresh("Обновить", "↻"),
}
