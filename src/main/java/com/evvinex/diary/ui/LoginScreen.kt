/*
 * Draws the sign-in form. The caller drives it through isAuthenticating, authError and
 * requiresTotp, and every user action leaves through a callback. The typed text lives in local
 * state, and submit packs it into one onAuthenticate call. While isAuthenticating is true, every
 * field and button is disabled and the main button shows a spinner instead of its label, so the
 * caller has to clear the flag after each answer before the user can try again. Picking a language
 * only reports the choice; the strings change once the caller passes the new language back in.
 */
package com.evvinex.diary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.ui.native_.ChoiceButton
import com.evvinex.diary.ui.native_.tr

/**
 * Holds no decision logic of its own. Validation, the request and the wording of authError all
 * belong to the caller, and this function only mirrors the flags it is given.
 */
@Composable
fun LoginScreen(
    isAuthenticating: Boolean,
    authError: String?,
    requiresTotp: Boolean,
    language: String,
    onLanguageChange: (String) -> Unit,
    onSocialLogin: (String) -> Unit,
    onAuthenticate: (login: String, password: String, totp: String) -> Unit,
) {
    // The login survives rotation; the password and the one-time code are kept in memory only.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The code keeps its value if requiresTotp goes false and then true again in the same
    // composition. That is why submit checks the flag instead of relying on the field being empty.
    var totp by remember { mutableStateOf("") }
    // Worked through normalize: "de-AT" and " DE" give German, while "en" or an empty string give
    // Russian texts.
    val german = AppLanguage.isGerman(language)
    // Blank fields and a second submit are refused by the caller, which also sets authError.
    // The code is sent only while its field is shown.
    val submit = { onAuthenticate(login, password, if (requiresTotp) totp else "") }

    // The Surface paints the theme background behind the whole screen, including the area under
    // the system bars that safeDrawingPadding leaves empty.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding comes before verticalScroll, so the scrolling area already excludes
        // the system bars and the on-screen keyboard. The form can then be scrolled up to the
        // Anchor of the keyboard instead of hiding under it. The 24dp padding sits inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // Russian is selected for any language that isn't German.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons call onLanguageChange on every tap, including a tap on the one
                // already selected.
                ChoiceButton(!german, "RU", { onLanguageChange("ru") })
                ChoiceButton(german, "DE", { onLanguageChange("de") })
            }
            Text(
                tr(language, "Электронный дневник", "Unterrichtstagebuch"),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
            )
            // widthIn caps the card before fillMaxWidth applies. On a phone it spans the width
            // minus padding; on a wide screen it stops at 440dp and the column centres it.
            Card(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Next moves focus to the password field; the login field has no keyboard
                    // action of its own.
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it },
                        singleLine = true,
                        enabled = !isAuthenticating,
                        label = { Text(tr(language, "Логин или e-mail", "Login oder E-Mail")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // When the code field follows, the keyboard shows Next and moves focus onward,
                    // and onDone never fires here. Without a code field it shows Done, which
                    // submits. The isAuthenticating check keeps a Done press during a request from
                    // sending a second one.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        singleLine = true,
                        enabled = !isAuthenticating,
                        label = { Text(tr(language, "Пароль", "Passwort")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = if (requiresTotp) ImeAction.Next else ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { if (!isAuthenticating) submit() }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shown once the server asks for the second factor; only digits, at most six.
                    if (requiresTotp) {
                        // Example: pasting "12 34-567" filters to "1234567" and take(6) keeps
                        // "123456", so the field never holds more than six digits.
                        OutlinedTextField(
                            value = totp,
                            onValueChange = { value -> totp = value.filter { it.isDigit() }.take(6) },
                            singleLine = true,
                            enabled = !isAuthenticating,
                            label = { Text(tr(language, "Код из приложения", "Code aus der App")) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { if (!isAuthenticating) submit() }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Only a null error hides the line; an empty string still adds an empty Text
                    // and its 12dp gap.
                    authError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    // No guard is needed inside submit here, because a disabled Button ignores
                    // clicks.
                    Button(
                        onClick = submit,
                        enabled = !isAuthenticating,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The 20dp spinner with a thin stroke fits inside the button's height, so
                        // the button does not jump when the label returns.
                        if (isAuthenticating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(tr(language, "Войти", "Anmelden"))
                        }
                    }
                    Text(
                        tr(language, "или войдите через", "oder anmelden mit"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The first value of each pair is the provider key passed to
                        // onSocialLogin; the second is only the visible label. Equal weights give
                        // the three buttons the same width.
                        listOf("vk" to "VK ID", "ok" to "OK", "mail" to "Mail").forEach { (provider, label) ->
                            OutlinedButton(
                                onClick = { onSocialLogin(provider) },
                                enabled = !isAuthenticating,
                                modifier = Modifier.weight(1f),
                                // Three buttons share a narrow row, so the labels get the room.
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) {
                                Text(label, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}
