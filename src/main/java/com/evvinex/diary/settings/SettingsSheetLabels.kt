/*
 * Supplies the settings sheet's four labels as composable RowScope lambdas, each showing one Text
 * with a fixed Russian string; the RowScope receiver lets them fill a row-scoped content slot such
 * as a Material 3 button's.
 */
package com.evvinex.diary.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the settings sheet
object SettingsSheetLabels {

    internal val refreshPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить страницу")
    }

    internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть в браузере")
    }

    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Выйти из аккаунта")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }
}
