/*
 * Runs the diary's entry screen: sign-in, language, theme and update state sit in Compose state
 * fields, and these choose between a blank surface, the login screen and NativeDiaryApp. Password
 * login, the native VK ID flow and the browser social login each POST to the diary server on a
 * background thread through runNetworkRequest. On success they copy the returned Set-Cookie
 * headers into the WebView CookieManager, then switch state back on the UI thread. The VK flow
 * must call native-start, save state and nonce, run VKID.authorize and then exchange the returned
 * code or token. The browser flow must set a pending flag before its redirect arrives in
 * handleVkAuthIntent, and the language saved in preferences is applied in attachBaseContext before
 * onCreate runs.
 */
package com.evvinex.diary

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.NativeDiaryRepository
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.notification.DiaryNotificationCenter
import com.evvinex.diary.ui.LoginScreen
import com.evvinex.diary.ui.native_.NativeDiaryApp
import com.evvinex.diary.ui.native_.NativeDiaryViewModel
import com.evvinex.diary.ui.theme.DiaryTheme
import com.evvinex.diary.update.AppUpdateInfo
import com.evvinex.diary.update.AppUpdateManager
import com.evvinex.diary.webview.ExternalIntentLauncher
import com.evvinex.diary.webview.WebViewSessionManager
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * The factory builds a NativeDiaryRepository over a new DiaryApiClient; viewModels keeps the
     * resulting ViewModel across configuration changes, so the factory runs only when no ViewModel
     * exists yet for this activity.
     */
    private val nativeDiaryViewModel: NativeDiaryViewModel by viewModels {
        NativeDiaryViewModel.Factory(NativeDiaryRepository(DiaryApiClient()))
    }

    /**
     * Every field from here through updateStatus is Compose state, so assigning one recomposes the
     * content set in onCreate; the "ru" start value is replaced by the stored language in
     * onCreate.
     */
    private var appLanguage by mutableStateOf("ru")
    private var appTheme by mutableStateOf(DEFAULT_THEME)
    /**
     * Starts true so the first frame shows an empty Surface instead of the login screen while the
     * session check or a redirect exchange is still running.
     */
    private var isCheckingAuth by mutableStateOf(true)
    private var isAuthenticating by mutableStateOf(false)
    private var isAuthenticated by mutableStateOf(false)
    /**
     * Shown by LoginScreen; each login path clears it when it starts a request and fills it on
     * failure.
     */
    private var authError by mutableStateOf<String?>(null)
    /**
     * Set only when the server's failed-login body carries totpRequired, which makes LoginScreen
     * ask for a one-time code.
     */
    private var requiresTotp by mutableStateOf(false)
    /**
     * Filled by the update check started in onCreate and set back to null when the user dismisses
     * the offer.
     */
    private var availableUpdate by mutableStateOf<AppUpdateInfo?>(null)
    /**
     * Latest status text from an update download started in the diary UI.
     */
    private var updateStatus by mutableStateOf<String?>(null)
    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var externalIntentLauncher: ExternalIntentLauncher

    /**
     * Result of the native-start call: state and codeChallenge come from the server, clientNonce
     * is the value this app generated and sent in that request.
     */
    private data class VkNativeAuthStart(
        val state: String,
        val codeChallenge: String,
        val clientNonce: String
    )

    /**
     * Receives the result of VKID.authorize from startNativeVkLogin: an access token goes to
     * exchangeVkAccessToken, an authorization code goes to exchangeVkAuthorizationCode.
     */
    private val vkAuthCallback = object : VKIDAuthCallback {
        override fun onAuth(accessToken: AccessToken) {
            exchangeVkAccessToken(accessToken.token)
        }

        override fun onAuthCode(data: AuthCodeData, isCompletion: Boolean) {
            // Codes with isCompletion false are ignored; only a completed code is exchanged.
            if (isCompletion) {
                exchangeVkAuthorizationCode(data.code, data.deviceId)
            }
        }

        override fun onFail(fail: VKIDAuthFail) {
            // The saved state and nonce are dropped first, so a later code finds them blank in
            // exchangeVkAuthorizationCode and cannot be paired with this failed attempt.
            clearPendingVkAuth()
            runOnUiThread {
                isCheckingAuth = false
                isAuthenticating = false
                isAuthenticated = false
                // Only VKIDAuthFail.Canceled gets the cancelled text; every other failure shows
                // the try-again text.
                val canceled = fail is VKIDAuthFail.Canceled
                authError = if (AppLanguage.isGerman(appLanguage)) {
                    if (canceled) "VK-Anmeldung abgebrochen." else "VK-Anmeldung fehlgeschlagen. Bitte versuche es erneut."
                } else {
                    if (canceled) "Вход через VK отменён." else "Не удалось войти через VK. Попробуй ещё раз."
                }
            }
        }
    }

    /**
     * Runs before onCreate, so the language is read from newBase's preferences; the activity's own
     * context calls depend on the base context this method attaches.
     */
    override fun attachBaseContext(newBase: Context) {
        val preferences = newBase.getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
        val language = AppLanguage.normalize(preferences.getString(LANGUAGE_PREFERENCE, "ru"))
        val locale = AppLanguage.locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        configuration.setLocale(locale)
        // Wrapping newBase in a configuration context makes the activity's resources resolve for
        // the saved locale from the start; a missing preference gives "ru".
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launcher receives a lambda rather than a value, so it reads the current appLanguage
        // each time it is used, including after a language change.
        externalIntentLauncher = ExternalIntentLauncher(this) { appLanguage }
        // Reads the same saved language attachBaseContext used and applies it to the current
        // resources as well.
        appLanguage = storedLanguage()
        applyRuntimeLocale(appLanguage)
        appTheme = storedTheme()
        // The check callback only stores the result; the signed-in UI offers it through
        // availableUpdate.
        appUpdateManager = AppUpdateManager(this).also { manager ->
            manager.check { update ->
                availableUpdate = update
            }
        }
        // A VK redirect starts its own exchange or shows its error, so the session check runs only
        // when this launch was not such a redirect; a ticket this app did not request makes
        // handleVkAuthIntent return false, so that case still checks the session.
        val openedFromVkRedirect = handleVkAuthIntent(intent)
        if (!openedFromVkRedirect) {
            checkSessionInBackground()
        }

        setContent {
            DiaryTheme(theme = appTheme) {
                // Three screens in priority order: the empty Surface while isCheckingAuth is true,
                // the diary once isAuthenticated is true, otherwise the login screen.
                if (isCheckingAuth) {
                    Surface(modifier = Modifier.fillMaxSize()) {}
                } else if (isAuthenticated) {
                    // State flows down and callbacks come back to this activity; the download
                    // status is written through runOnUiThread, so the Compose state changes on the
                    // main thread whatever thread AppUpdateManager reports on.
                    NativeDiaryApp(
                        viewModel = nativeDiaryViewModel,
                        language = appLanguage,
                        theme = appTheme,
                        availableUpdate = availableUpdate,
                        updateStatus = updateStatus,
                        onLanguageChange = ::applyAppLanguage,
                        onThemeChange = ::setDiaryTheme,
                        onUpdateDownload = { update ->
                            appUpdateManager.download(update, appLanguage) { status ->
                                runOnUiThread { updateStatus = status }
                            }
                        },
                        onUpdateDismiss = { availableUpdate = null },
                        onExternalLink = externalIntentLauncher::open,
                        onSignOut = ::signOut
                    )
                } else {
                    // The login screen's three actions map to applyAppLanguage, startSocialLogin
                    // and authenticate.
                    LoginScreen(
                        isAuthenticating = isAuthenticating,
                        authError = authError,
                        requiresTotp = requiresTotp,
                        language = appLanguage,
                        onLanguageChange = { language -> applyAppLanguage(language) },
                        onSocialLogin = { provider -> startSocialLogin(provider) },
                        onAuthenticate = { login, password, totp ->
                            authenticate(login, password, totp)
                        }
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        WebViewSessionManager.flush()
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check makes this a no-op if onCreate has not yet set the manager.
        if (::appUpdateManager.isInitialized) {
            appUpdateManager.resumePendingInstall()
        }
        // Each return to the foreground reloads diary data, but only for a signed-in user.
        if (isAuthenticated) {
            nativeDiaryViewModel.refresh()
        }
    }

    override fun onDestroy() {
        // Released before super.onDestroy, guarded the same way as in onResume.
        if (::appUpdateManager.isInitialized) appUpdateManager.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent; the returned flag is not
        // needed here because the session check only runs from onCreate.
        setIntent(intent)
        handleVkAuthIntent(intent)
    }

    private fun startSocialLogin(provider: String) {
        authError = null
        // Maps provider names to three keys: for example " OK_RU " becomes "ok", "mail_ru" becomes
        // "mail", and any unknown name, even a blank one, falls back to "vk".
        val normalizedProvider = when (provider.trim().lowercase()) {
            "ok", "ok_ru" -> "ok"
            "mail", "mail_ru" -> "mail"
            else -> "vk"
        }
        // VK sign-in runs natively through the VK ID SDK; ok and mail open the server's login page
        // in a browser instead.
        if (normalizedProvider == "vk") {
            isCheckingAuth = false
            isAuthenticating = true
            startNativeVkLogin()
            return
        }
        // Example: provider "mail" gives the path
        // /api/vk/login?client=android&action=login&provider=mail on the configured base URL.
        val url = apiEndpoint("/api/vk/login?client=android&action=login&provider=$normalizedProvider")
        // The pending flag is written only when the browser opened, so a failed launch leaves no
        // flag and shows an error naming the provider.
        if (!externalIntentLauncher.open(url)) {
            val name = if (normalizedProvider == "ok") "ОК" else "Mail"
            authError = if (AppLanguage.isGerman(appLanguage)) "$name konnte nicht geöffnet werden." else "Не удалось открыть $name."
        } else {
            // Kept in preferences, as the VK state is, so the redirect finds it after the browser.
            getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE).edit().putBoolean(SOCIAL_LOGIN_PENDING_PREFERENCE, true).apply()
        }
    }

    private fun startNativeVkLogin() {
        // A fresh nonce per attempt; it is sent to native-start now and saved with the state, so
        // the code exchange later sends the same value.
        val clientNonce = UUID.randomUUID().toString()
        // Network work runs on a plain background thread; the VKID call and every state write
        // happen afterwards on the UI thread.
        Thread {
            // Two attempts: an IOException on the first try is retried once after 900 ms, and any
            // other error fails at once.
            val response = runNetworkRequest(maxAttempts = 2) {
                val connection = createRequest(apiEndpoint("/api/vk/native-start"), "POST")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                val body = JSONObject().put("clientNonce", clientNonce).toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { stream -> stream.write(body) }

                val code = connection.responseCode
                val text = readBody(connection)
                connection.disconnect()
                // A non-200 reply becomes an IllegalStateException carrying the server's error or
                // message text, which runNetworkRequest does not retry.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException(parseMessage(text, tr("Не удалось начать вход через VK", "VK-Anmeldung konnte nicht gestartet werden")))
                }
                JSONObject(text).let { json ->
                    val state = json.optString("state").trim()
                    val challenge = json.optString("codeChallenge").trim()
                    // Both fields are required; a missing one fails with its own message instead
                    // of starting VK with empty parameters.
                    if (state.isBlank() || challenge.isBlank()) {
                        throw IllegalStateException(tr("Сервер вернул неполные параметры входа VK", "Der Server hat unvollständige VK-Anmeldedaten zurückgegeben"))
                    }
                    VkNativeAuthStart(state = state, codeChallenge = challenge, clientNonce = clientNonce)
                }
            }
            runOnUiThread {
                if (response.isFailure) {
                    isCheckingAuth = false
                    isAuthenticating = false
                    authError = friendlyNetworkMessage(response.exceptionOrNull(), tr("Не удалось начать вход через VK", "VK-Anmeldung konnte nicht gestartet werden"))
                    return@runOnUiThread
                }
                val start = response.getOrThrow()
                // State and nonce go to preferences before authorize, so they are still there when
                // the VK callback reaches exchangeVkAuthorizationCode, even in a later process.
                savePendingVkAuth(start.state, start.clientNonce)
                // VK receives the server's state and code challenge; the UI language picks GERMAN
                // or RUS for the VK screen.
                VKID.instance.authorize(
                    this,
                    vkAuthCallback,
                    VKIDAuthParams.Builder().apply {
                        setState(start.state)
                        setCodeChallenge(start.codeChallenge)
                        setLocale(if (AppLanguage.isGerman(appLanguage)) VKIDAuthParams.Locale.GERMAN else VKIDAuthParams.Locale.RUS)
                    }.build()
                )
            }
        }.start()
    }

    private fun exchangeVkAuthorizationCode(code: String, deviceId: String) {
        // Reads the pair saved by savePendingVkAuth; missing keys come back as empty strings.
        val (state, clientNonce) = pendingVkAuth()
        // A blank code, state or nonce means no matching login was started, for example after
        // onFail or sign-out cleared them, so it ends with the expired message and no request.
        if (code.isBlank() || state.isBlank() || clientNonce.isBlank()) {
            clearPendingVkAuth()
            isCheckingAuth = false
            isAuthenticating = false
            authError = if (AppLanguage.isGerman(appLanguage)) {
                "Die VK-Anmeldung ist abgelaufen. Bitte versuche es erneut."
            } else {
                "Срок входа через VK истёк. Попробуй ещё раз."
            }
            return
        }
        isCheckingAuth = false
        isAuthenticating = true
        authError = null
        Thread {
            // Sends the code, device id, saved state and nonce together, with up to two attempts
            // as in startNativeVkLogin.
            val response = runNetworkRequest(maxAttempts = 2) {
                val connection = createRequest(apiEndpoint("/api/vk/native-session"), "POST")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                val body = JSONObject()
                    .put("code", code)
                    .put("deviceId", deviceId)
                    .put("state", state)
                    .put("clientNonce", clientNonce)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                connection.outputStream.use { stream -> stream.write(body) }

                val status = connection.responseCode
                val text = readBody(connection)
                // Set-Cookie headers are read before disconnect; orEmpty gives an empty list when
                // the server sent none.
                val cookies = connection.headerFields["Set-Cookie"].orEmpty()
                connection.disconnect()
                if (status != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException(parseMessage(text, tr("Ошибка входа через VK", "VK-Anmeldung fehlgeschlagen")))
                }
                // Cookies are stored only after a 200, so a failed exchange leaves the stored
                // cookies as they were.
                persistCookies(cookies)
                true
            }
            // Cleared on the background thread after the request, whether it worked or not, so
            // each saved state serves one exchange only.
            clearPendingVkAuth()
            runOnUiThread {
                isAuthenticating = false
                isCheckingAuth = false
                if (response.isSuccess) {
                    isAuthenticated = true
                    requiresTotp = false
                    authError = null
                    // force = true reloads diary data for the new session, then notifications are
                    // requested and checked.
                    nativeDiaryViewModel.refresh(force = true)
                    requestNotificationPermissionAndCheck()
                } else {
                    isAuthenticated = false
                    authError = friendlyNetworkMessage(response.exceptionOrNull(), tr("Ошибка входа через VK", "VK-Anmeldung fehlgeschlagen"))
                }
            }
        }.start()
    }

    private fun exchangeVkAccessToken(accessToken: String) {
        // A blank token makes no request and only shows an error.
        if (accessToken.isBlank()) {
            isAuthenticating = false
            authError = if (AppLanguage.isGerman(appLanguage)) "VK hat kein Zugriffstoken zurückgegeben." else "VK не вернул токен доступа."
            return
        }

        isCheckingAuth = false
        isAuthenticating = true
        authError = null
        Thread {
            // maxAttempts = 1 means even an IOException fails at once, with no retry.
            val response = runNetworkRequest(maxAttempts = 1) {
                // Same endpoint as the code exchange, but the body carries only the access token,
                // and no saved state or nonce is read or cleared.
                val connection = createRequest(apiEndpoint("/api/vk/native-session"), "POST")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                val body = JSONObject().put("accessToken", accessToken).toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { stream -> stream.write(body) }

                val code = connection.responseCode
                val text = readBody(connection)
                val cookies = connection.headerFields["Set-Cookie"].orEmpty()
                connection.disconnect()

                if (code != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException(parseMessage(text, tr("Ошибка входа через VK", "VK-Anmeldung fehlgeschlagen")))
                }

                persistCookies(cookies)
                true
            }

            runOnUiThread {
                isAuthenticating = false
                isCheckingAuth = false
                if (response.isSuccess) {
                    isAuthenticated = true
                    requiresTotp = false
                    authError = null
                    nativeDiaryViewModel.refresh(force = true)
                    requestNotificationPermissionAndCheck()
                } else {
                    isAuthenticated = false
                    authError = friendlyNetworkMessage(response.exceptionOrNull(), tr("Ошибка входа через VK", "VK-Anmeldung fehlgeschlagen"))
                }
            }
        }.start()
    }

    private fun handleVkAuthIntent(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (!"evvinex-diary".equals(data.scheme, ignoreCase = true) || !"vk-auth".equals(data.host, ignoreCase = true)) {
            return false
        }

        val ticket = data.getQueryParameter("ticket").orEmpty()
        val error = data.getQueryParameter("error").orEmpty()
        // The data is cleared from this Intent object, so later reads of it do not handle the same
        // redirect twice.
        intent.data = null
        // Only a ticket for a sign-in that this app opened in the browser is exchanged; the redirect
        // ends that sign-in. Another ticket is not handled, so onCreate checks the session instead.
        val preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
        val requested = preferences.getBoolean(SOCIAL_LOGIN_PENDING_PREFERENCE, false)
        // The flag is removed on every vk-auth redirect, handled or not, so one browser sign-in
        // accepts at most one ticket.
        preferences.edit().remove(SOCIAL_LOGIN_PENDING_PREFERENCE).apply()
        if (ticket.isNotBlank() && !requested) {
            return false
        }
        // With no ticket the redirect reports an error code: "cancelled" and "disabled" have their
        // own texts, and any other value, including none, shows the not-linked text.
        if (ticket.isNotBlank()) {
            exchangeVkTicket(ticket)
        } else {
            isCheckingAuth = false
            isAuthenticating = false
            isAuthenticated = false
            authError = when (error) {
                "cancelled" -> if (AppLanguage.isGerman(appLanguage)) "Social Login abgebrochen." else "Социальный вход отменен."
                "disabled" -> if (AppLanguage.isGerman(appLanguage)) "VK ID, OK und Mail sind noch nicht eingerichtet." else "VK ID, ОК и Mail пока не настроены."
                else -> if (AppLanguage.isGerman(appLanguage)) "Dieses soziale Profil ist nicht mit dem Konto verknüpft." else "Этот социальный профиль не привязан к кабинету."
            }
        }

        return true
    }

    private fun exchangeVkTicket(ticket: String) {
        isCheckingAuth = false
        isAuthenticating = true
        authError = null
        Thread {
            // One attempt; the ticket goes to app-session, and a 200 reply's cookies become the
            // session.
            val response = runNetworkRequest(maxAttempts = 1) {
                val connection = createRequest(apiEndpoint("/api/vk/app-session"), "POST")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")
                val payload = JSONObject().put("ticket", ticket).toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { stream -> stream.write(payload) }

                val code = connection.responseCode
                val body = readBody(connection)
                val cookies = connection.headerFields["Set-Cookie"].orEmpty()
                connection.disconnect()

                if (code != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException(parseMessage(body, tr("Ошибка входа через VK ID, ОК или Mail", "Anmeldung über VK ID, OK oder Mail fehlgeschlagen")))
                }

                persistCookies(cookies)
                true
            }

            runOnUiThread {
                isAuthenticating = false
                if (response.isSuccess) {
                    isAuthenticated = true
                    isCheckingAuth = false
                    requiresTotp = false
                    authError = null
                    nativeDiaryViewModel.refresh(force = true)
                    requestNotificationPermissionAndCheck()
                } else {
                    isAuthenticated = false
                    authError = friendlyNetworkMessage(response.exceptionOrNull(), tr("Ошибка входа через VK ID, ОК или Mail", "Anmeldung über VK ID, OK oder Mail fehlgeschlagen"))
                }
            }
        }.start()
    }

    private fun signOut() {
        // Pending VK data is dropped and the ViewModel reset before the WebView session is
        // cleared; the login state changes only in the clear callback.
        clearPendingVkAuth()
        nativeDiaryViewModel.reset()
        WebViewSessionManager.clear(null) {
            // runOnUiThread keeps these Compose state writes on the main thread, whichever thread
            // the clear callback runs on.
            runOnUiThread {
                isAuthenticated = false
                isCheckingAuth = false
                isAuthenticating = false
                authError = null
                requiresTotp = false
                Toast.makeText(this, tr("Вы вышли из аккаунта", "Du wurdest abgemeldet"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkSessionInBackground() {
        // Shows the empty Surface and hides the diary until the answer arrives.
        isCheckingAuth = true
        isAuthenticated = false
        Thread {
            // Default three attempts: IOExceptions wait 900 ms and then 1800 ms, and a third
            // IOException fails.
            val sessionResult = runNetworkRequest {
                val connection = createRequest(apiEndpoint("/api/session"), "GET")
                // HttpURLConnection does not read the WebView CookieManager, so the cookies
                // persistCookies stored for the base URL are added by hand; with none stored, no
                // Cookie header is sent.
                CookieManager.getInstance().getCookie(EnvironmentConfig.PROD_BASE_URL)
                    ?.let { connection.setRequestProperty("Cookie", it) }
                val body = readBody(connection)
                val code = connection.responseCode
                connection.disconnect()
                // Any non-200 status counts as signed out with no error message, unlike a network
                // failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    return@runNetworkRequest false
                }
                // A reply without an authenticated field counts as signed out; a body that is not
                // JSON throws a non-IO exception, which is not retried and shows an error.
                JSONObject(body).optBoolean("authenticated", false)
            }

            runOnUiThread {
                isCheckingAuth = false
                if (sessionResult.isSuccess) {
                    // Unlike the login paths, a restored session does not force a refresh of the
                    // diary data here.
                    isAuthenticated = sessionResult.getOrDefault(false)
                    if (isAuthenticated) {
                        requestNotificationPermissionAndCheck()
                    }
                } else {
                    isAuthenticated = false
                    authError = friendlyNetworkMessage(sessionResult.exceptionOrNull())
                }
            }
        }.start()
    }

    private fun authenticate(login: String, password: String, totp: String = "") {
        // Ignores a second submit while a login request is running.
        if (isAuthenticating) {
            return
        }

        // Blank fields are rejected locally with no request; later only the login is trimmed, and
        // the password is sent as typed.
        if (login.isBlank() || password.isBlank()) {
            authError = tr("Введите логин и пароль", "Login und Passwort eingeben")
            return
        }

        isAuthenticating = true
        authError = null

        Thread {
            val loginResult = runNetworkRequest {
                val connection = createRequest(apiEndpoint("/api/login"), "POST")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")

                // The login is sent as "email", and totp is included only when a code was entered,
                // so a first attempt sends login and password alone.
                val payload = JSONObject().apply {
                    put("email", login.trim())
                    put("password", password)
                    if (totp.isNotBlank()) {
                        put("totp", totp)
                    }
                }.toString()
                val payloadBytes = payload.toByteArray(Charsets.UTF_8)
                // The length is the UTF-8 byte count, not the character count; each Cyrillic
                // letter takes two bytes, so the two differ for such input.
                connection.setRequestProperty("Content-Length", payloadBytes.size.toString())

                connection.outputStream.use { stream ->
                    stream.write(payloadBytes)
                    stream.flush()
                }

                val code = connection.responseCode
                val text = readBody(connection)
                val cookies = connection.headerFields["Set-Cookie"].orEmpty()

                if (code != HttpURLConnection.HTTP_OK) {
                    val message = parseMessage(text, tr("Ошибка авторизации", "Anmeldung fehlgeschlagen"))
                    // The totpRequired flag is read apart from the message; an empty or non-JSON
                    // body counts as false.
                    val totpRequired = runCatching {
                        JSONObject(text).optBoolean("totpRequired", false)
                    }.getOrDefault(false)
                    if (totpRequired) {
                        // TotpRequiredException is an IllegalStateException, so runNetworkRequest
                        // does not retry it, and the UI can tell it apart by type.
                        throw TotpRequiredException(message)
                    }
                    throw IllegalStateException(message)
                }

                persistCookies(cookies)
                true
            }

            runOnUiThread {
                isAuthenticating = false
                // The block only ever returns true, so success here means a 200 reply.
                if (loginResult.isSuccess && loginResult.getOrDefault(false)) {
                    isAuthenticated = true
                    authError = null
                    requiresTotp = false
                    nativeDiaryViewModel.refresh(force = true)
                    requestNotificationPermissionAndCheck()
                } else {
                    isAuthenticated = false
                    val error = loginResult.exceptionOrNull()
                    // requiresTotp follows the latest failure: a TotpRequiredException turns it on
                    // and any other error turns it off.
                    requiresTotp = error is TotpRequiredException
                    authError = friendlyNetworkMessage(error, tr("Ошибка авторизации", "Anmeldung fehlgeschlagen"))
                }
            }
        }.start()
    }

    private fun requestNotificationPermissionAndCheck() {
        // The runtime request applies only on Android 13 (TIRAMISU) and later, and only while the
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST
            )
        }
        // The check runs right away, without waiting for the user's answer to the permission
        // prompt.
        DiaryNotificationCenter.checkNow(this)
    }

    // Retries only after an IOException, waiting a little longer before each new attempt.
    private fun <T> runNetworkRequest(
        maxAttempts: Int = 3,
        block: () -> T
    ): Result<T> {
        // Example with maxAttempts = 3 and three IOExceptions: wait 900 ms after index 0, 1800 ms
        // after index 1, then fail at index 2.
        var lastError: Throwable? = null
        repeat(maxAttempts) { index ->
            try {
                // return inside the inline repeat lambda leaves runNetworkRequest itself, so the
                // first success ends the loop.
                return Result.success(block())
            } catch (error: Throwable) {
                lastError = error
                if (error !is IOException || index == maxAttempts - 1) {
                    return Result.failure(error)
                }
                // Sleeps the calling thread, which is a background Thread at every call site in
                // this class.
                Thread.sleep(900L * (index + 1))
            }
        }
        // Reached only when maxAttempts is below 1, since every attempt otherwise returns;
        // lastError is then null and a generic IOException is reported.
        return Result.failure(lastError ?: IOException("Network request failed"))
    }

    private fun friendlyNetworkMessage(error: Throwable?, fallback: String? = null): String {
        // The caller's fallback wins; without one a generic connection message is used.
        val safeFallback = fallback ?: tr("Не удалось подключиться к дневнику", "Verbindung zum Lerntagebuch fehlgeschlagen")
        // An IOException never shows its own message; it always gets the localized
        // check-your-connection text.
        if (error is IOException) {
            return if (AppLanguage.isGerman(appLanguage)) {
                "Verbindung zum Lerntagebuch fehlgeschlagen. Prüfe deine Internetverbindung und versuche es erneut."
            } else {
                "Не удалось подключиться к дневнику. Проверь интернет и попробуй ещё раз."
            }
        }
        val message = error?.message
        if (message.isNullOrBlank()) {
            return safeFallback
        }
        // A Cyrillic server message in a German UI is swapped for the fallback; a message without
        // Cyrillic letters is shown as it is.
        if (AppLanguage.isGerman(appLanguage) && containsCyrillic(message)) {
            return safeFallback
        }
        return message
    }

    /**
     * Any language for which AppLanguage.isGerman is false gets the Russian text.
     */
    private fun tr(russian: String, german: String): String =
        if (AppLanguage.isGerman(appLanguage)) german else russian

    /**
     * 0x0400..0x04FF is the Unicode Cyrillic block; a single such character is enough.
     */
    private fun containsCyrillic(text: String): Boolean =
        text.any { it.code in 0x0400..0x04FF }

    private fun apiEndpoint(path: String): String {
        // Trailing slashes are removed from the base URL, so paths that start with "/" join with
        // exactly one slash.
        return "${EnvironmentConfig.PROD_BASE_URL.trimEnd('/')}$path"
    }

    private fun setDiaryTheme(theme: String) {
        // The shown and stored theme is always one of SUPPORTED_THEMES; appTheme feeds DiaryTheme,
        // so the change shows at once and also persists for the next start.
        val normalized = normalizeTheme(theme)
        appTheme = normalized
        getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(THEME_PREFERENCE, normalized)
            .apply()
    }

    private fun storedTheme(): String =
        normalizeTheme(
            getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
                .getString(THEME_PREFERENCE, DEFAULT_THEME)
        )

    /**
     * Example: " Dark " becomes "dark", while "green" or null becomes "light"; orEmpty only
     * satisfies the nullable type after the set check.
     */
    private fun normalizeTheme(theme: String?): String {
        val normalized = theme?.trim()?.lowercase()
        return if (normalized in SUPPORTED_THEMES) normalized.orEmpty() else DEFAULT_THEME
    }

    /**
     * Same key and "ru" default as attachBaseContext, so both read the same language.
     */
    private fun storedLanguage(): String =
        AppLanguage.normalize(
            getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
                .getString(LANGUAGE_PREFERENCE, "ru")
        )

    /**
     * apply writes to disk asynchronously but updates the in-memory values at once, so
     * pendingVkAuth sees them immediately.
     */
    private fun savePendingVkAuth(state: String, clientNonce: String) {
        getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(VK_PENDING_STATE_PREFERENCE, state)
            .putString(VK_PENDING_NONCE_PREFERENCE, clientNonce)
            .apply()
    }

    private fun pendingVkAuth(): Pair<String, String> {
        val preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
        return Pair(
            preferences.getString(VK_PENDING_STATE_PREFERENCE, "").orEmpty(),
            preferences.getString(VK_PENDING_NONCE_PREFERENCE, "").orEmpty()
        )
    }

    /**
     * Called from onFail, after each code exchange and on sign-out.
     */
    private fun clearPendingVkAuth() {
        getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
            .edit()
            .remove(VK_PENDING_STATE_PREFERENCE)
            .remove(VK_PENDING_NONCE_PREFERENCE)
            .apply()
    }

    /**
     * Updates the Compose state, saves the choice for attachBaseContext on the next start, and
     * changes the running resources.
     */
    private fun applyAppLanguage(language: String) {
        val normalized = AppLanguage.normalize(language)
        appLanguage = normalized
        getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_PREFERENCE, normalized)
            .apply()
        applyRuntimeLocale(normalized)
    }

    /**
     * Changes this activity's Resources in place with the deprecated updateConfiguration instead
     * of recreating it; Locale.setDefault also changes the process default locale.
     */
    private fun applyRuntimeLocale(language: String) {
        val locale = AppLanguage.locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Every request uses 12-second connect and read timeouts, skips caches and does not follow
     * redirects, so a 3xx reply reaches the caller as a non-200 status and fails.
     */
    private fun createRequest(endpoint: String, method: String): HttpURLConnection {
        return (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 12_000
            useCaches = false
            instanceFollowRedirects = false
        }
    }

    /**
     * Reading responseCode also sends the request if it has not gone out yet; 2xx replies read
     * inputStream, all others errorStream.
     */
    private fun readBody(connection: HttpURLConnection): String {
        // errorStream can be null when there is no body; that and any read error give an empty
        // string, which parseMessage turns into its fallback.
        val stream = runCatching {
            if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        }.getOrNull() ?: return ""

        return runCatching {
            stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }.getOrDefault("")
    }

    /**
     * Each Set-Cookie value is stored against the base URL, the same URL checkSessionInBackground
     * reads cookies for.
     */
    private fun persistCookies(setCookies: List<String>) {
        if (setCookies.isEmpty()) {
            return
        }

        val cookieManager = CookieManager.getInstance()
        setCookies.forEach { cookie ->
            if (cookie.isNotBlank()) {
                cookieManager.setCookie(EnvironmentConfig.PROD_BASE_URL, cookie)
            }
        }
        // flush writes the cookies to storage; an empty list returns early and skips it.
        cookieManager.flush()
    }

    /**
     * Example: {"error":"X"} gives "X", {"error":"","message":"Y"} gives "Y", and an empty or
     * non-JSON body gives the fallback.
     */
    private fun parseMessage(raw: String, fallback: String): String =
        runCatching {
            val json = JSONObject(raw)
            val errorMessage = json.optString("error").ifBlank { json.optString("message") }
            if (errorMessage.isBlank()) fallback else errorMessage
        }.getOrDefault(fallback)

    /**
     * Marks a failed login that needs a one-time code.
     */
    private class TotpRequiredException(message: String) : IllegalStateException(message)

    private companion object {
        // One preferences file holds theme, language and the pending login data.
        const val APP_PREFERENCES = "diary_app_preferences"
        const val THEME_PREFERENCE = "theme"
        const val DEFAULT_THEME = "light"
        const val LANGUAGE_PREFERENCE = "language"
        const val VK_PENDING_STATE_PREFERENCE = "vk_pending_state"
        const val VK_PENDING_NONCE_PREFERENCE = "vk_pending_nonce"
        // Set when a browser social login opens, and removed by the next vk-auth redirect.
        const val SOCIAL_LOGIN_PENDING_PREFERENCE = "social_login_pending"
        // Request code passed with the notification permission request.
        const val NOTIFICATION_PERMISSION_REQUEST = 4101
        // normalizeTheme maps any other value to DEFAULT_THEME.
        val SUPPORTED_THEMES = setOf("light", "dark", "pink", "blue", "purple")
    }
}
