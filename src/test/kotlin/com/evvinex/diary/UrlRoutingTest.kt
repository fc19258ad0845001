/*
 * Checks which links the web diary keeps and which go to other apps. ExternalUrlPolicy's three
 * predicates are called on parsed URIs, and DiaryWebViewClient.shouldOverrideUrlLoading is tested
 * end to end, where false lets the WebView load the URL itself and true means the app took it
 * over. Robolectric's shadow of the application records started activities, so the routing tests
 * also check what, if anything, was launched.
 */
package com.evvinex.diary

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.webview.DiaryWebViewClient
import com.evvinex.diary.webview.ExternalIntentLauncher
import com.evvinex.diary.webview.ExternalUrlPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which links the web diary keeps and which it hands to other apps. */
@RunWith(RobolectricTestRunner::class)
class UrlRoutingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var host: String

    @Before fun setUp() {
        TestDiary.server
        // The host is read from EnvironmentConfig at each test's start, after TestDiary.server is
        // first accessed, so every URL below follows the configured prod host.
        host = EnvironmentConfig.prodHost
    }

    private fun stays(url: String) = ExternalUrlPolicy.shouldStayInWebView(Uri.parse(url))
    private fun external(url: String) = ExternalUrlPolicy.isKnownExternalLink(Uri.parse(url))
    private fun document(url: String) = ExternalUrlPolicy.isDocumentUrl(Uri.parse(url))

    @Test fun onlyHttpAndHttpsOnTheProdHostStayInTheWebView() {
        assertTrue(stays("https://$host/lessons"))
        assertTrue(stays("http://$host/lessons"))
        assertFalse(stays("ftp://$host/file"))
        // The prod host used as the prefix of another domain must not stay in the WebView.
        assertFalse(stays("https://$host.evil.example/"))
        assertFalse(stays("https://miro.com/app"))
    }

    @Test fun knownExternalHostsIncludeSubdomainsButNotLookAlikes() {
        assertTrue(external("https://miro.com/app/board/1"))
        assertTrue(external("https://docs.MIRO.com/x"))
        assertTrue(external("https://yadi.sk/d/abc"))
        assertFalse(external("https://notmiro.com/x"))
        // docs.MIRO.com passes whatever its case, while notmiro.com and a known host followed by
        // another domain both fail.
        assertFalse(external("https://miro.com.evil.example/x"))
    }

    @Test fun documentUrlsAreRecognisedByTheExtension() {
        assertTrue(document("https://$host/files/Report.PDF"))
        assertTrue(document("https://$host/files/work.docx?x=1"))
        assertFalse(document("https://$host/files/report"))
        // The extension must end the path: a query after it is accepted, a further path segment is
        // not.
        assertFalse(document("https://$host/files/a.pdf/view"))
    }

    private val client = DiaryWebViewClient(ExternalIntentLauncher(app), {}, {}, {})
    private fun route(url: String): Boolean {
        @Suppress("DEPRECATION")
        return client.shouldOverrideUrlLoading(WebView(app), url)
    }

    @Test fun blobDataAboutAndProdLinksStayWithoutStartingAnything() {
        assertFalse(route("blob:https://$host/1234"))
        assertFalse(route("data:text/plain,hello"))
        assertFalse(route("about:blank"))
        assertFalse(route("https://$host/homework"))
        assertFalse(route(EnvironmentConfig.PROD_BASE_URL + "api/books/1"))
        // None of the five routes may start an activity, checked once after all of them.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun intentAndExternalLinksGoToTheLauncher() {
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        val fromIntent = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("zxing://scan/"), fromIntent.data)
        assertEquals("com.example.scanner", fromIntent.`package`)

        assertTrue(route("https://miro.com/app/board/1"))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // A known external host is opened as ACTION_VIEW on the unchanged URL.
        assertEquals(Uri.parse("https://miro.com/app/board/1"), view.data)
    }
}
