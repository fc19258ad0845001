/*
 * Handles WebView chrome events: it forwards progress and titles, delegates file picking, gates
 * camera and microphone requests, and hands pop-up windows to external apps. A page's media
 * request passes only if its origin is the production URL in EnvironmentConfig and it asks only
 * for audio or video capture. After that, AppPermissionManager's runtime permission flow decides
 * asynchronously. A new window gets a throwaway WebView whose first navigation is passed to
 * ExternalIntentLauncher.
 */
package com.evvinex.diary.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.permissions.AppPermissionManager

class DiaryWebChromeClient(
    private val fileChooser: WebViewFileChooser,
    private val permissionManager: AppPermissionManager,
    private val externalIntentLauncher: ExternalIntentLauncher,
    private val onProgress: (Int) -> Unit,
    private val onTitle: (String) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        onProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // Blank or null titles are skipped, so the last real title stays shown.
        if (!title.isNullOrBlank()) {
            onTitle(title)
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning true tells WebView the callback will be answered later by the chooser.
        return fileChooser.open(filePathCallback, fileChooserParams)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin.toString()

        if (!EnvironmentConfig.isProdUrl(origin)) {
            request.deny()
            return
        }

        val requestedResources = request.resources.toSet()
        val allowedResources = setOf(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE
        )

        // An empty request, or one that includes any other resource, is denied whole instead of
        // partly granted.
        if (requestedResources.isEmpty() || !allowedResources.containsAll(requestedResources)) {
            request.deny()
            return
        }

        val needsAudio = requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val needsVideo = requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        // The grant or deny happens later, inside the callback, once the runtime permission result
        // is known.
        permissionManager.ensureWebMediaPermissions(
            needsAudio,
            needsVideo
        ) { granted ->
            if (granted) {
                request.grant(requestedResources.toTypedArray())
            } else {
                request.deny()
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        request.deny()
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // The message object carries the transport that WebView waits on for the new window.
        val transport = resultMsg.obj as WebView.WebViewTransport
        // The pop-up is never attached to a layout. It exists only to capture the target URL.
        val popupWebView = WebView(view.context)

        popupWebView.webViewClient = object : WebViewClient() {
            // Whichever of these two hooks fires first sends the URL out and destroys the pop-up.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                externalIntentLauncher.open(request.url.toString())
                popupWebView.destroy()
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                url?.takeIf { it.isNotBlank() }?.let { externalIntentLauncher.open(it) }
                popupWebView.destroy()
            }
        }

        transport.webView = popupWebView
        // Sending the message hands the pop-up back to the opener, which then starts loading into
        // it.
        resultMsg.sendToTarget()
        return true
    }
}
