/*
 * Runs process-wide setup once when the application is created: it initializes the VK ID SDK,
 * makes the WebView CookieManager accept cookies, and then initializes the diary notification
 * center.
 */
package com.evvinex.diary

import android.app.Application
import android.webkit.CookieManager
import android.webkit.WebStorage

import com.evvinex.diary.notification.DiaryNotificationCenter
import com.vk.id.VKID

class DiaryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VKID.init(this)
        CookieManager.getInstance().setAcceptCookie(true)
        // Инициализирует WebStorage; результат не используется.
        WebStorage.getInstance()
        DiaryNotificationCenter.initialize(this)
    }
}
