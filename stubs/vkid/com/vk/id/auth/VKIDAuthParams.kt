// Stand-in for the VK ID SDK's request parameters: the builder calls the app makes.
package com.vk.id.auth

class VKIDAuthParams private constructor(
    val state: String,
    val codeChallenge: String,
    val locale: Locale?,
) {
    enum class Locale { RUS, GERMAN }

    class Builder {
        private var state = ""
        private var codeChallenge = ""
        private var locale: Locale? = null

        fun setState(value: String) = apply { state = value }

        fun setCodeChallenge(value: String) = apply { codeChallenge = value }

        fun setLocale(value: Locale) = apply { locale = value }

        fun build() = VKIDAuthParams(state, codeChallenge, locale)
    }
}
