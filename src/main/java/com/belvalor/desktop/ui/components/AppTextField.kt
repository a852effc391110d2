/*
 * Draws a themed text input on top of BasicTextField: an optional label above, a bordered box
 * holding the input and an optional trailing slot, and a message line below. State is hoisted: the
 * field shows the value it is given and sends each edit to onValueChange. The error string drives
 * both the border colour and the bottom message, and it takes precedence over supportingText. The
 * placeholder lies under the input in the same Box and appears only while the value is empty.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belvalor.desktop.ui.theme.AppAssets
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    onSubmit: (() -> Unit)? = null,
    supportingText: String? = null,
    error: String? = null,
    singleLine: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        label?.let { AppText(it, AppTypography.labelSmall, maxLines = 1) }
        // Any non-null error turns the border light red. The cut shape is used for the clip, the
        // fill and the border, so all three line up.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(AppAssets.cutSmall)
                .background(AppColors.brandSky)
                .border(1.dp, if (error != null) AppColors.lightRed else AppColors.whiteOverlay15, AppAssets.cutSmall)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the input all the width left after the trailing content, so the
            // trailing slot keeps its natural size at the right end.
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn first, so the text field lies over it. The first typed
                // character makes value non-empty, and the placeholder then disappears.
                if (value.isEmpty() && placeholder != null) {
                    AppText(placeholder, AppTypography.bodyLarge, color = AppColors.successGreen, maxLines = 1)
                }
                // Passing onSubmit switches the IME action to Done, and onDone calls it. Without
                // onSubmit the action is Default and onDone invokes nothing. The password
                // transformation only masks what is displayed, so onValueChange still receives the
                // real text.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = AppTypography.bodyLarge,
                    keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
                    keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
                    singleLine = singleLine,
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    cursorBrush = SolidColor(AppColors.paleMint),
                )
            }
            // The trailing content sits inside the bordered box, after the weighted input.
            trailing?.invoke()
        }
        (error ?: supportingText)?.let {
            // When both error and supportingText are set, only the error shows, in red. Supporting
            // text is shown in green only when error is null.
            AppText(it, AppTypography.bodySmall, color = if (error != null) AppColors.lightRed else AppColors.successGreen)
        }
    }
}
