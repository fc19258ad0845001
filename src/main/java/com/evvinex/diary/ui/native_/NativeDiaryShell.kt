package com.evvinex.diary.ui.native_

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.navigation.NativeDestination
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Used as a value with no else branch, so a new destination does not compile until it has a
 * title here.
 */
fun destinationTitle(destination: NativeDestination, language: String): String = when (destination) {
    NativeDestination.Home -> tr(language, "Главная", "Start")
    NativeDestination.Calendar -> tr(language, "Календарь", "Kalender")
    NativeDestination.Homework -> tr(language, "Домашние задания", "Hausaufgaben")
    NativeDestination.Students -> tr(language, "Ученики", "Schüler")
    NativeDestination.Books -> tr(language, "Учебники", "Lehrbücher")
    NativeDestination.Subscriptions -> tr(language, "Абонементы и оплаты", "Abos und Zahlungen")
    NativeDestination.Account -> tr(language, "Аккаунт", "Konto")
    NativeDestination.More -> tr(language, "Ещё", "Mehr")
    is NativeDestination.Material -> destination.book.name
}

@Composable
fun WideDiaryShell(
    snapshot: NativeDiarySnapshot,
    destination: NativeDestination,
    language: String,
    canGoBack: Boolean,
    onBack: () -> Boolean,
    onNavigate: (NativeDestination) -> Unit,
    content: @Composable () -> Unit,
) {
    // Wide screens list every section in the rail, so More is not needed here. Subscriptions are
    // shown to teachers only, as in the More menu.
    val sections = buildList {
        add(RailSection(NativeDestination.Home, DiaryIconKind.Home))
        add(RailSection(NativeDestination.Calendar, DiaryIconKind.Calendar))
        add(RailSection(NativeDestination.Homework, DiaryIconKind.Homework))
        add(RailSection(NativeDestination.Students, DiaryIconKind.Students))
        add(RailSection(NativeDestination.Books, DiaryIconKind.Book))
        if (snapshot.user.role == DiaryRole.TEACHER) {
            add(RailSection(NativeDestination.Subscriptions, DiaryIconKind.Payments))
        }
        add(RailSection(NativeDestination.Account, DiaryIconKind.Account))
    }
    Row(Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp)
                .fillMaxHeight()
                .width(104.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
            tonalElevation = 5.dp,
            shadowElevation = 12.dp,
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The back entry sits above the sections and only while there is a page to return
                // to. The Boolean that onBack returns is ignored.
                if (canGoBack) {
                    RailEntry(
                        icon = DiaryIconKind.Back,
                        label = tr(language, "Назад", "Zurück"),
                        selected = false,
                        iconDescription = "Back",
                        modifier = Modifier.clickable { onBack() },
                    )
                }
                sections.forEach { section ->
                    val selected = destination == section.target
                    RailEntry(
                        icon = section.icon,
                        label = destinationTitle(section.target, language),
                        selected = selected,
                        iconDescription = null,
                        modifier = Modifier.selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onNavigate(section.target) },
                        ),
                    )
                }
            }
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .statusBarsPadding(),
        ) { content() }
    }
}

@Composable
private fun RailEntry(
    icon: DiaryIconKind,
    label: String,
    selected: Boolean,
    iconDescription: String?,
    modifier: Modifier,
) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .then(modifier)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DiaryVectorIcon(icon, iconDescription, Modifier.size(24.dp), tint = color)
        // Long titles such as "Абонементы и оплаты" wrap to two lines rather than widening the
        // rail.
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The app has no icon art, so each kind is one solid shape in the tint with a short word on it.
 * The word is what tells the floating buttons and the back button apart.
 */
@Composable
fun DiaryVectorIcon(
    kind: DiaryIconKind,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val described = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            this.role = Role.Image
        }
    } else Modifier
    // Black or white, whichever reads better on the tint.
    val ink = if (tint.luminance() > 0.5f) Color.Black else Color.White
    // defaultMinSize gives 24dp only when the caller sets no size, so Modifier.size(22.dp) wins.
    Box(modifier.defaultMinSize(24.dp, 24.dp).then(described), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) { drawIconShape(kind, tint) }
        Text(
            iconWord(kind),
            color = ink,
            style = TextStyle(fontSize = 7.sp, lineHeight = 8.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Language-neutral words, short enough for a 22dp icon.
 */
private fun iconWord(kind: DiaryIconKind): String = when (kind) {
    DiaryIconKind.Home -> "HOME"
    DiaryIconKind.Calendar -> "CAL"
    DiaryIconKind.Homework -> "HW"
    DiaryIconKind.Students -> "STU"
    DiaryIconKind.Payments -> "PAY"
    DiaryIconKind.Account -> "ME"
    DiaryIconKind.More -> "•••"
    DiaryIconKind.Back -> "←"
    DiaryIconKind.Book -> "BOOK"
    DiaryIconKind.Assistant -> "AI"
    DiaryIconKind.Lesson -> "+"
}

/**
 * Every kind gets a different outline, so icons differ in shape as well as in word.
 */
private fun DrawScope.drawIconShape(kind: DiaryIconKind, color: Color) {
    val w = size.width
    val h = size.height
    when (kind) {
        // A house: a square body under a roof.
        DiaryIconKind.Home -> drawPath(
            polygon(
                listOf(
                    Offset(w / 2, 0f), Offset(w, h * 0.42f), Offset(w, h),
                    Offset(0f, h), Offset(0f, h * 0.42f),
                ),
            ),
            color,
        )
        DiaryIconKind.Calendar -> drawRoundRect(color, cornerRadius = CornerRadius(w * 0.22f))
        DiaryIconKind.Homework -> drawPath(
            polygon(listOf(Offset(w / 2, 0f), Offset(w, h / 2), Offset(w / 2, h), Offset(0f, h / 2))),
            color,
        )
        DiaryIconKind.Students -> drawCircle(color)
        // A banknote: wide and low.
        DiaryIconKind.Payments -> drawRoundRect(
            color,
            topLeft = Offset(0f, h * 0.2f),
            size = Size(w, h * 0.6f),
            cornerRadius = CornerRadius(h * 0.12f),
        )
        DiaryIconKind.Account -> drawPath(regularPolygon(6, w, h, inner = 1f), color)
        DiaryIconKind.More -> drawPath(regularPolygon(8, w, h, inner = 1f), color)
        // An arrow head pointing left, its flat side on the right.
        DiaryIconKind.Back -> drawPath(
            polygon(listOf(Offset(0f, h / 2), Offset(w, 0f), Offset(w, h))),
            color,
        )
        // A book: tall and narrow.
        DiaryIconKind.Book -> drawRoundRect(
            color,
            topLeft = Offset(w * 0.1f, 0f),
            size = Size(w * 0.8f, h),
            cornerRadius = CornerRadius(w * 0.08f),
        )
        // A starburst with shallow points, leaving room for the word.
        DiaryIconKind.Assistant -> drawPath(regularPolygon(8, w, h, inner = 0.78f), color)
        // A plus sign.
        DiaryIconKind.Lesson -> drawPath(
            polygon(
                listOf(
                    Offset(w * 0.3f, 0f), Offset(w * 0.7f, 0f), Offset(w * 0.7f, h * 0.3f),
                    Offset(w, h * 0.3f), Offset(w, h * 0.7f), Offset(w * 0.7f, h * 0.7f),
                    Offset(w * 0.7f, h), Offset(w * 0.3f, h), Offset(w * 0.3f, h * 0.7f),
                    Offset(0f, h * 0.7f), Offset(0f, h * 0.3f), Offset(w * 0.3f, h * 0.3f),
                ),
            ),
            color,
        )
    }
}

private fun polygon(points: List<Offset>): Path = Path().apply {
    moveTo(points[0].x, points[0].y)
    points.drop(1).forEach { lineTo(it.x, it.y) }
    close()
}

/**
 * A polygon of the given number of corners around the centre. With inner below 1 every other point
 * is pulled in, which turns it into a star of the same count of points.
 */
private fun regularPolygon(corners: Int, w: Float, h: Float, inner: Float): Path {
    val points = if (inner < 1f) corners * 2 else corners
    val offsets = (0 until points).map { index ->
        val radius = if (inner < 1f && index % 2 == 1) inner else 1f
        val angle = 2 * PI * index / points - PI / 2
        Offset(
            (w / 2 + w / 2 * radius * cos(angle)).toFloat(),
            (h / 2 + h / 2 * radius * sin(angle)).toFloat(),
        )
    }
    return polygon(offsets)
}
