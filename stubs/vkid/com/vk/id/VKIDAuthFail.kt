// Stand-in for the VK ID SDK's failure type: only the case the app tells apart.
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
