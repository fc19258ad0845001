// Stand-in for the VK ID SDK's callback: the three answers the app handles.
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)

    fun onAuthCode(data: AuthCodeData, isCompletion: Boolean)

    fun onFail(fail: VKIDAuthFail)
}
