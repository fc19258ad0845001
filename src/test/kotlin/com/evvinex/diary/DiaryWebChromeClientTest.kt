/*
 * Tests how DiaryWebChromeClient.onPermissionRequest answers a page's camera and microphone
 * requests. A fake PermissionRequest records whether it was granted or denied, and a recording
 * Launcher stands in for the system permission dialog. Other origins are denied outright, and so
 * is plain http on the prod host. An empty resource list, or any resource besides audio and video
 * capture, denies the whole request. For prod media the client asks Android through
 * AppPermissionManager and answers only once onMultiplePermissionResult reports, or at once when
 * the permission is already held.
 */
package com.evvinex.diary

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.permissions.AppPermissionManager
import com.evvinex.diary.webview.DiaryWebChromeClient
import com.evvinex.diary.webview.ExternalIntentLauncher
import com.evvinex.diary.webview.WebViewFileChooser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which camera and microphone requests of web pages are granted. */
@RunWith(RobolectricTestRunner::class)
class DiaryWebChromeClientTest {
    /**
     * A null answer means the client has not decided yet, which is how a pending request shows
     * while Android is asked.
     */
    private class Request(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var answer: String? = null
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = "grant"; granted = resources.toList() }
        override fun deny() { answer = "deny" }
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val multiple = Launcher<Array<String>>()
    /**
     * The launcher named multiple receives each permission array the client requests, so its size
     * counts the system prompts.
     */
    private val permissions = AppPermissionManager(activity, Launcher(), multiple)
    private lateinit var client: DiaryWebChromeClient
    private lateinit var prodOrigin: String

    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
    private val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

    @Before fun setUp() {
        // Touching the server starts it and sets diary.baseUrl before EnvironmentConfig is first
        // read.
        TestDiary.server
        prodOrigin = "https://" + EnvironmentConfig.prodHost + "/"
        client = DiaryWebChromeClient(
            WebViewFileChooser(activity, Launcher<Intent>()), permissions, ExternalIntentLauncher(activity), {}, {},
        )
    }

    private fun ask(request: Request) = request.also { client.onPermissionRequest(it) }

    @Test fun otherOriginsAreDeniedWithoutAsking() {
        assertEquals("deny", ask(Request("https://evil.example/", audio)).answer)
        assertEquals("deny", ask(Request("http://" + EnvironmentConfig.prodHost + "/", audio)).answer)
        assertEquals(0, multiple.launched.size)
    }

    @Test fun emptyOrOtherResourcesAreDeniedAsAWhole() {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        assertEquals("deny", ask(Request(prodOrigin)).answer)
        assertEquals("deny", ask(Request(prodOrigin, audio, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).answer)
        assertEquals(0, multiple.launched.size)
    }

    @Test fun prodMediaIsGrantedExactlyWhenAndroidGrantsIt() {
        val granted = ask(Request(prodOrigin, audio, video))
        // Audio maps to RECORD_AUDIO and video to CAMERA, in that order. The page gets no answer
        // until the result arrives.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), multiple.launched.single().toList())
        assertEquals(null, granted.answer)
        permissions.onMultiplePermissionResult(mapOf(Manifest.permission.RECORD_AUDIO to true, Manifest.permission.CAMERA to true))
        assertEquals("grant", granted.answer)
        assertEquals(setOf(audio, video), granted.granted!!.toSet())

        val refused = ask(Request(prodOrigin, video))
        permissions.onMultiplePermissionResult(mapOf(Manifest.permission.CAMERA to false))
        assertEquals("deny", refused.answer)

        // RECORD_AUDIO is already held, so this request is granted at once with no prompt. The two
        // launches in all come from the two earlier requests.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val known = ask(Request(prodOrigin, audio))
        assertEquals("grant", known.answer)
        assertEquals(listOf(audio), known.granted)
        assertEquals(2, multiple.launched.size)
    }
}
