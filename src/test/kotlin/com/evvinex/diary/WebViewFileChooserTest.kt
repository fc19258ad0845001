/*
 * Tests WebViewFileChooser, which turns a page's FileChooserParams into a chooser intent and
 * routes the activity result back to the page's ValueCallback. Params and Answers fake the WebView
 * side: Params serves a fixed mode, capture flag and accept strings, and Answers records each
 * value the callback receives, while Launcher records every launched intent. open() requires the
 * chooser to accept the request and returns the last intent launched, and the Intent extensions
 * unwrap the file intent and the camera intents from it.
 */
package com.evvinex.diary

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import com.evvinex.diary.webview.WebViewFileChooser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What the page's file input asks Android for, and what it gets back. */
@RunWith(RobolectricTestRunner::class)
class WebViewFileChooserTest {
    /**
     * One accept string may itself list several types, as "image/png, .pdf" does below.
     */
    private class Params(private val mode: Int, private val capture: Boolean, private vararg val accept: String) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes(): Array<String> = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        /**
         * A null result is recorded as null, so a cancelled request shows up as one null entry.
         */
        override fun onReceiveValue(value: Array<Uri>?) { values += value?.toList() }
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val launcher = Launcher<Intent>()
    private val chooser = WebViewFileChooser(activity, launcher)

    @Before fun forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static cache, but Robolectric gives each test new
        // directories: without this, only the first test of the run could build a camera URI.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun open(vararg accept: String, mode: Int = FileChooserParams.MODE_OPEN, capture: Boolean = false, answers: Answers = Answers()): Intent {
        // The chooser must report that it took the request before the last launched intent is
        // read.
        assertTrue(chooser.open(answers, Params(mode, capture, *accept)))
        return launcher.launched.last()
    }

    /**
     * The file picker intent travels inside the chooser's EXTRA_INTENT.
     */
    @Suppress("DEPRECATION")
    private fun Intent.content(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * Camera intents travel in EXTRA_INITIAL_INTENTS; without any the result is an empty list.
     */
    @Suppress("DEPRECATION")
    private fun Intent.camera(): List<Intent> = getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).orEmpty().map { it as Intent }

    @Test fun aSingleDocumentTypeIsMappedAndOffersNoCamera() {
        // The upper-case ".PDF" still maps to application/pdf.
        val launched = open(".PDF")
        assertEquals(Intent.ACTION_CHOOSER, launched.action)
        val content = launched.content()
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("application/pdf", content.type)
        assertArrayEquals(arrayOf("application/pdf"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // With a default of true, reading false proves the extra was written as false, not merely
        // left out.
        assertFalse(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        assertEquals(emptyList<Intent>(), launched.camera())
    }

    @Test fun anotherExtensionIsLookedUp() {
        val content = open(".txt").content()
        assertEquals("text/plain", content.type)
        assertArrayEquals(arrayOf("text/plain"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test fun mixedTypesOpenEverythingAndImagesOfferTheCamera() {
        val launched = open("image/png, .pdf", ".docx", mode = FileChooserParams.MODE_OPEN_MULTIPLE)
        val content = launched.content()
        assertEquals("*/*", content.type)
        assertArrayEquals(
            arrayOf("image/png", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
        )
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val camera = launched.camera().single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
    }

    @Test fun onlyImagesAskForAnyImage() {
        val content = open(".jpg", "image/png", ".jpeg").content()
        assertEquals("image/*", content.type)
        assertArrayEquals(arrayOf("image/jpeg", "image/png"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test fun captureOffersTheCameraEvenForDocumentsAndAnEmptyResultIsThePhoto() {
        val answers = Answers()
        // capture=true adds the camera even though .xlsx is not an image type.
        val camera = open(".xlsx", capture = true, answers = answers).camera().single()
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // An OK result with no data intent is taken as the camera's photo, so the callback gets
        // the EXTRA_OUTPUT URI that was handed to the camera.
        chooser.onActivityResult(Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), answers.values)
    }

    @Test fun resultsAnswerTheCallbackOnce() {
        val first = Answers()
        open("*/*", answers = first)
        val second = Answers()
        open("*/*", answers = second)
        assertEquals(listOf<List<Uri>?>(null), first.values) // replaced request ends as cancelled

        val picked = Intent().setData(Uri.parse("content://x/single"))
        // The result carries both a data URI and two clip items; only the two clip items reach the
        // callback.
        picked.clipData = ClipData.newRawUri("a", Uri.parse("content://x/1")).apply { addItem(ClipData.Item(Uri.parse("content://x/2"))) }
        chooser.onActivityResult(Activity.RESULT_OK, picked)
        assertEquals(listOf(listOf(Uri.parse("content://x/1"), Uri.parse("content://x/2"))), second.values)

        val single = Answers()
        open(".pdf", answers = single)
        chooser.onActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/only")))
        assertEquals(listOf(listOf(Uri.parse("content://x/only"))), single.values)

        val cancelled = Answers()
        open(".pdf", answers = cancelled)
        chooser.onActivityResult(Activity.RESULT_CANCELED, Intent().setData(Uri.parse("content://x/ignored")))
        // After the cancel the callback already got null, so this later OK result must not reach
        // it.
        chooser.onActivityResult(Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/late")))
        assertEquals(listOf<List<Uri>?>(null), cancelled.values)
    }
}
