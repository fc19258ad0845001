// Stand-in for the VK ID SDK (a sign-in service, served by no registry here): only the members the
// app calls. authorize answers at once with an authorization code derived from the request's state,
// which the diary server replacement in stubs/diary-server checks.
package com.vk.id

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor(private val context: Context) {

    fun authorize(activity: Activity, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "device"
        // Like the SDK, the answer arrives on the main thread after authorize has returned.
        Handler(Looper.getMainLooper()).post {
            callback.onAuthCode(AuthCodeData(code = "code-" + params.state, deviceId = deviceId), isCompletion = true)
        }
    }

    companion object {
        private var current: VKID? = null

        val instance: VKID
            get() = checkNotNull(current) { "VKID.init was not called" }

        fun init(context: Context) {
            current = VKID(context.applicationContext)
        }
    }
}
