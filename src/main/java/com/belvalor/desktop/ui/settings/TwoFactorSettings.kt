/*
 * Three private dialogs for two-factor authentication settings, each built on PkDialog and keeping
 * its own remembered state. SetupDialog is a two-stage flow: a password goes to api.setup, and a
 * non-null response switches the dialog to show the secret key, a drawn pattern and a code field
 * whose value goes to api.enable. The list that enable returns is passed to onCodes. MethodsDialog
 * collects a password and hands it to a caller-supplied onSubmit, and CodesDialog lists recovery
 * codes with a copy-all button. Network work runs on rememberCoroutineScope, and a requesting flag
 * disables inputs and buttons while a call is in flight.
 */
package com.belvalor.desktop.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.AppController
import com.belvalor.shared.data.network.TwoFactorApi
import com.belvalor.shared.data.network.TwoFactorSetupResponse
import kotlinx.coroutines.launch
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppTextField
import com.belvalor.desktop.ui.components.PkDialog
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppAssets

/**
 * Which stage is shown depends only on whether setup is null. A successful api.setup moves the
 * dialog forward, and Reset or dismiss moves it back. hasPassword decides whether the password
 * stage can submit at all, and addingApp changes only the title.
 */
@Composable
private fun SetupDialog(
    main: AppController,
    api: TwoFactorApi,
    hasPassword: Boolean,
    addingApp: Boolean = false,
    onCodes: (List<String>) -> Unit,
    onClose: () -> Unit
) {
    // viewModel supplies translated strings through t() and the haptics that are passed to text
    // fields and the secret toggle.
    val viewModel = main.container
    // A scope from rememberCoroutineScope is cancelled when this composable leaves composition, so
    // a request still running when the dialog closes is cancelled, and its finally block still
    // runs.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var password by remember { mutableStateOf("") }
    // Null means the password stage is showing. A non-null response holds the secret (code) and
    // qrCode used in the second stage.
    var setup by remember { mutableStateOf<TwoFactorSetupResponse?>(null) }
    var code by remember { mutableStateOf("") }
    // This is true while setup or enable is in flight. It disables the text fields and the submit
    // buttons so a second request cannot be started from the UI.
    var requesting by remember { mutableStateOf(false) }
    // Holds the message from the last failed call. An exception with a null message leaves this
    // null, which is the same state as no failure.
    var error by remember { mutableStateOf<String?>(null) }

    // The secret starts masked each time the dialog is composed fresh, and the toggle further down
    // flips it.
    var secretVisible by remember { mutableStateOf(false) }
    // Dismissing drops the entered password and any pending setup before closing.
    PkDialog(onDismiss = { password = ""; setup = null; onClose() }, width = 520.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier.padding(28.dp)
        ) {
            Text(
                text = if (addingApp) viewModel.t("Set up authenticator app") else viewModel.t("Turn on two-factor authentication"),
                color = AppColors.paleMint,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            if (setup == null) {
                // Without a password the field is replaced by a notice, and the submit button
                // below stays disabled, so this stage cannot advance.
                if (hasPassword) {
                    AppTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = viewModel.t("Password"),
                        isPassword = true,
                        enabled = !requesting,
                        haptics = viewModel.desktopHaptics,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    PicklePasswordRequired(viewModel, Modifier.fillMaxWidth())
                }
                CallbackErrorText(error)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    Spacer(
                        modifier = Modifier.weight(1.0f)
                    )
                    // Cancel calls onClose directly, without clearing password and setup as the
                    // dismiss lambda does.
                    AppButton(
                        text = viewModel.t("Cancel"),
                        onClick = onClose
                    )
                    // When hasPassword is false the label reads "Password required" and the button
                    // is disabled, so the click handler only ever runs with a password set.
                    AppButton(
                        text = if (hasPassword) viewModel.t("See QR code") else viewModel.t("Password required"),
                        onClick = {
                            requesting = true
                            error = null
                            scope.launch {
                                // Only a successful call assigns setup, which recomposes into the
                                // second stage. On failure setup stays null and the message is
                                // shown under the field.
                                try {
                                    setup = api.setup(password)
                                } catch (e: Exception) {
                                    error = e.message
                                } finally {
                                    requesting = false
                                }
                            }
                        },
                        enabled = hasPassword && !requesting
                    )
                }
            } else {
                // This branch runs only when setup is non-null. requireNotNull gives a non-null
                // local for the lambdas below, which capture s rather than re-reading the state.
                val s = requireNotNull(setup)
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.fillMaxWidth()) {
                    // Sizes and offsets inside the Canvas are raw pixels, while the canvas itself
                    // is 220.dp, so the pixel area depends on screen density.
                    Canvas(Modifier.size(220.dp)) {
                        // Color(-1) is ARGB 0xFFFFFFFF, opaque white, and it fills the whole
                        // canvas as the background.
                        drawRect(
                            color = Color(-1),
                            topLeft = Offset(0.0f, 0.0f),
                            size = Size(
                                size.width,
                                size.height
                            ),
                            style = Fill
                        )
                        // Three 28-pixel corner squares sit 16 pixels in from the edges: top-left,
                        // top-right and bottom-left.
                        drawRect(
                            color = AppColors.paleMint,
                            topLeft = Offset(
                                16.0f,
                                16.0f
                            ),
                            size = Size(
                                28.0f,
                                28.0f
                            ),
                            style = Fill
                        )
                        // The x position is width - 44 because 44 is the 16-pixel inset plus the
                        // 28-pixel square, which leaves the same 16-pixel gap from the right edge.
                        drawRect(
                            color = AppColors.paleMint,
                            topLeft = Offset(
                                size.width - 44.0f,
                                16.0f
                            ),
                            size = Size(
                                28.0f,
                                28.0f
                            ),
                            style = Fill
                        )
                        drawRect(
                            color = AppColors.paleMint,
                            topLeft = Offset(
                                16.0f,
                                size.height - 44.0f
                            ),
                            size = Size(
                                28.0f,
                                28.0f
                            ),
                            style = Fill
                        )
                        // There are 17 cells laid out four per row on a 38-pixel pitch, so n runs
                        // through columns n % 4 and rows n / 4. Indexes past the end of qrCode
                        // read as character code 0.
                        repeat(17) { n ->
                            val ch = s.qrCode.getOrNull(n)
                            // A cell is filled when (char code + n) % 7 is 5 or 6. For example,
                            // character code 70 at n = 5 gives 75 % 7 = 5, so it is filled at
                            // column 1, row 1, offset (86, 86). With a missing character only n =
                            // 5, 6, 12 and 13 qualify.
                            if (((ch?.code ?: 0) + n) % 7 >= 5) {
                                drawRect(
                                    color = AppColors.paleMint,
                                    topLeft = Offset(
                                        48.0f + (n % 4) * 38.0f,
                                        48.0f + (n / 4) * 38.0f
                                    ),
                                    size = Size(
                                        28.0f,
                                        28.0f
                                    ),
                                    style = Fill
                                )
                            }
                        }
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier
                            .weight(1.0f)
                            .background(AppColors.brandSky, AppAssets.cutXLarge)
                            .padding(18.dp)
                    ) {
                        Text(
                            text = viewModel.t("Secret key"),
                            color = AppColors.successGreen,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The mask is a fixed string, so its length does not reflect the
                            // length of s.code.
                            Text(
                                text = if (secretVisible) s.code else "****  ****  ****  ****",
                                color = AppColors.paleMint,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .weight(1.0f)
                                    .wrapContentHeight()
                            )
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(30.dp)) {
                                // The glyph shows the current visibility, and tapping it flips
                                // secretVisible and gives haptic feedback.
                                Text(
                                    text = if (secretVisible) "ⁿ" else "o",
                                    color = AppColors.paleMint,
                                    fontSize = 16.sp,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .wrapContentHeight()
                                        .clickable {
                                            secretVisible = !secretVisible
                                            viewModel.desktopHaptics.press()
                                        }
                                )
                            }
                        }
                        // Copy key puts the full secret on the clipboard whether or not it is
                        // currently masked.
                        AppButton(
                            text = viewModel.t("Copy key"),
                            onClick = {
                                clipboard.setText(AnnotatedString(s.code))
                            },
                            modifier = Modifier.wrapContentWidth()
                        )
                    }
                }
                // The code field is disabled while requesting, just like the password field in the
                // first stage.
                AppTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = viewModel.t("Code"),
                    enabled = !requesting,
                    haptics = viewModel.desktopHaptics,
                    modifier = Modifier.fillMaxWidth()
                )
                CallbackErrorText(error)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    Spacer(
                        modifier = Modifier.weight(1.0f)
                    )
                    // Reset returns to the password stage and clears the code and error, but it
                    // keeps the password so the key can be requested again without retyping.
                    AppButton(
                        text = viewModel.t("Reset"),
                        onClick = {
                            setup = null
                            code = ""
                            error = null
                        }
                    )
                    // Continue is disabled until some code has been typed. The text is sent as
                    // entered, with no format check here.
                    AppButton(
                        text = viewModel.t("Continue"),
                        onClick = {
                            requesting = true
                            error = null
                            scope.launch {
                                try {
                                    // onCodes is called inside the try, so an exception thrown by
                                    // either api.enable or onCodes is shown as the error, and
                                    // requesting is cleared in both cases.
                                    onCodes(api.enable(code))
                                } catch (e: Exception) {
                                    error = e.message
                                } finally {
                                    requesting = false
                                }
                            }
                        },
                        enabled = !requesting && code.isNotEmpty()
                    )
                }
            }
        }
    }
}

/**
 * Turn-off dialog. code and approval decide which method pills appear, and the actual removal is
 * done by onSubmit, which returns an error message or null.
 */
@Composable
private fun MethodsDialog(
    main: AppController,
    hasPassword: Boolean,
    code: Boolean,
    approval: Boolean,
    onSubmit: suspend (String) -> String?,
    onClose: () -> Unit
) {
    val viewModel = main.container
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var requesting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Without a password there is nothing to type, so submit is allowed at once and onSubmit
    // receives an empty string.
    val canSubmit = !hasPassword || password.isNotEmpty()
    PkDialog(onDismiss = onClose) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier.padding(28.dp)
        ) {
            Text(
                text = viewModel.t("Turn off two-factor authentication"),
                color = AppColors.paleMint,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = viewModel.t("Select the methods to remove"),
                    color = AppColors.paleMint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                        .wrapContentHeight()
                )
                // There is one pill per true flag, and the pills have no click handling here. When
                // both flags are false the row is empty.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    if (code) {
                        MethodPill(
                            text = viewModel.t("Authenticator app")
                        )
                    }
                    if (approval) {
                        MethodPill(
                            text = viewModel.t("Login approvals")
                        )
                    }
                }
            }
            // As in SetupDialog, accounts without a password see a notice instead of the field.
            if (hasPassword) {
                AppTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = viewModel.t("Password"),
                    isPassword = true,
                    enabled = !requesting,
                    haptics = viewModel.desktopHaptics,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                PicklePasswordRequired(viewModel, Modifier.fillMaxWidth())
            }
            CallbackErrorText(error)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.weight(1.0f))
                AppButton(
                    text = viewModel.t("Cancel"),
                    onClick = onClose
                )
                // The button is disabled while a submit is running and, for password accounts,
                // until a password is typed.
                AppButton(
                    text = viewModel.t("Turn off"),
                    onClick = {
                        requesting = true
                        error = null
                        scope.launch {
                            // There is no catch here. Any message comes from the value onSubmit
                            // returns, and finally re-enables the inputs however onSubmit ends.
                            try {
                                // A null return clears any earlier error, and a non-null one is
                                // shown under the field. The dialog stays open either way, because
                                // closing is left to the caller.
                                error = onSubmit(password)
                            } finally {
                                requesting = false
                            }
                        }
                    },
                    enabled = canSubmit && !requesting
                )
            }
        }
    }
}

/**
 * Shows the recovery codes, with Done as the only way to close the dialog.
 */
@Composable
private fun CodesDialog(
    main: AppController,
    codes: List<String>,
    onClose: () -> Unit
) {
    val viewModel = main.container
    val clipboard = LocalClipboardManager.current
    // Once set, copied stays true for as long as this dialog remains composed, so the label does
    // not go back to "Copy all".
    var copied by remember { mutableStateOf(false) }
    // Dismissing from outside does nothing.
    PkDialog({}, 480.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier.padding(28.dp)
        ) {
            Text(
                text = viewModel.t("Save your recovery codes"),
                color = AppColors.paleMint,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = viewModel.t("Each code can be used one time to recover access. Store them somewhere private."),
                color = AppColors.successGreen,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth()
                    .wrapContentHeight()
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
                    .background(AppColors.brandSky, AppAssets.cutXLarge)
                    .padding(18.dp)
            ) {
                // Codes are shown one per line in list order. An empty list leaves the panel with
                // only its padding.
                codes.forEach { code ->
                    Text(
                        text = code,
                        color = AppColors.paleMint,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 16.sp
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.weight(1.0f))
                AppButton(
                    text = viewModel.t("Done"),
                    onClick = onClose
                )
                // The clipboard text joins the codes with newlines, so ["a1", "b2"] becomes
                // "a1\nb2". The label key is chosen first and then translated.
                AppButton(
                    text = viewModel.t(if (copied) "Copied" else "Copy all"),
                    onClick = {
                        clipboard.setText(AnnotatedString(codes.joinToString("\n")))
                        copied = true
                    },
                    enabled = true
                )
            }
        }
    }
}
