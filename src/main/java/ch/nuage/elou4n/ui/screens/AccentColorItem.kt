/*
 * Draws the accent colour section of a lazy list: a heading, a grid of preset swatches with four
 * per row, and a hex text field with an apply button. Tapping a swatch sends its hex to
 * onAccentColor and also writes it into the shared customColorInput state, so the field then shows
 * the chosen value. Typing in the field only changes that state until the button passes the text
 * on. The white ring marks the preset whose hex matches appState.accentColor.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.ui.theme.buildAccentColors
import ch.nuage.elou4n.ui.theme.PresetColors

/**
 * Implements the composable function type used for lazy list item content, so an instance can be
 * passed where that lambda is expected. customColorInput belongs to the caller, and this item both
 * reads and writes it.
 */
internal class AccentColorItem(
    private val accentColor: Color,
    private val appState: AppState,
    private val onAccentColor: (String) -> Unit,
    private val customColorInput: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            "Couleur d'accentuation",
            color = accentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))

        // chunked(4) splits the presets into rows of at most four. For example, ten presets give
        // rows of 4, 4 and 2, and each row is followed by an 8 dp spacer.
        PresetColors.chunked(4).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each preset is destructured, and only its first component, the hex, is used. The
                // swatch fill is the accent colour that buildAccentColors derives from that hex,
                // not the raw hex itself.
                row.forEach { (hex, _) ->
                    val c = buildAccentColors(hex).accent
                    // The 3 dp ring appears only when the hex string equals appState.accentColor.
                    // Any other value gives a zero-width border.
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(c)
                            .border(
                                if (hex == appState.accentColor) 3.dp else 0.dp,
                                Color.White,
                                CircleShape
                            )
                            .clickable {
                                // After reporting the hex, the code copies it into
                                // customColorInput so the text field matches the tapped swatch.
                                onAccentColor(hex)
                                customColorInput.value = hex
                            }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Edits only update customColorInput. Nothing reaches onAccentColor until the button
            // is pressed, and then the text is passed exactly as typed.
            OutlinedTextField(
                value = customColorInput.value,
                onValueChange = { customColorInput.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Hex") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = accentColor,
                    focusedBorderColor = accentColor
                )
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { onAccentColor(customColorInput.value) },
                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
            ) { Text("Appliquer", color = Color.Black) }
        }
    }
}
