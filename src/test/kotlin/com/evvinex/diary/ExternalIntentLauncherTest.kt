/*
 * Tests ExternalIntentLauncher.open against Robolectric's application shadow. When no app can take
 * the link, open returns false, starts nothing and shows a toast. The toast is in Russian by
 * default, or in the language of a supplied tag. Otherwise open returns true and starts a reduced
 * VIEW intent.
 */
package com.evvinex.diary

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.evvinex.diary.webview.ExternalIntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opening links in other apps, and telling the user when no app can. */
@RunWith(RobolectricTestRunner::class)
class ExternalIntentLauncherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun withoutAnAppTheLinkIsNotOpenedAndAToastSaysSoInTheUsersLanguage() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // which is the no-app case.
        shadowOf(app).checkActivities(true)
        assertFalse(ExternalIntentLauncher(app).open("https://miro.com/app/board/1"))
        assertEquals("Не найдено приложение для открытия ссылки", ShadowToast.getTextOfLatestToast())
        assertFalse(ExternalIntentLauncher(app) { "de-DE" }.open("https://miro.com/app/board/1"))
        assertEquals("Keine App zum Öffnen des Links gefunden", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun aLinkOpensAsABrowsableNewTaskWithoutAnExplicitTarget() {
        // The intent: URI asks for an explicit component and an extra launch flag. The assertions
        // show both are dropped, leaving only FLAG_ACTIVITY_NEW_TASK, the browsable category and
        // the app's own package as the browser application id.
        val url = "intent://open/#Intent;scheme=https;component=com.other/.Secret;launchFlags=0x4000000;end"
        assertTrue(ExternalIntentLauncher(app).open(url))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("https://open/"), started.data)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertNull(started.component)
        assertEquals(app.packageName, started.getStringExtra("com.android.browser.application_id"))
    }
}
