package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text input on a rounded raised surface that shows its label as a placeholder while the value is empty.
 */
@Composable
fun VelviLinField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val shape = RoundedCornerShape(16.dp)
    // The box height is fixed at 56dp for one line or 96dp for multi-line, so it does not grow
    // with the content.
    val height = if (singleLine) 56.dp else 96.dp

    // Single-line text is centred vertically with no vertical padding. Multi-line text starts at
    // the top, inset by 12dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .border(width = 1.dp, color = VelviLinCardStroke, shape = shape)
            .background(color = VelviLinSurfaceRaised, shape = shape)
            .padding(horizontal = 16.dp, vertical = if (singleLine) 0.dp else 12.dp),
        contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
    ) {
        // Any character, even a space, hides the label.
        if (value.isEmpty()) {
            Text(
                text = label,
                color = VelviLinMuted,
                fontSize = 16.sp,
            )
        }

        // This is declared after the label so the Box draws it on top. The caller's modifier
        // goes here, not on the outer box.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = TextStyle(
                color = VelviLinText,
                fontSize = 16.sp,
            ),
            keyboardOptions = keyboardOptions,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(VelviLinBlue),
        )
    }
}
