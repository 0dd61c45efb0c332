/*
 * Builds a settings list entry: a section heading, then a rounded dark row with an icon, a title,
 * a caption and a switch for large text. The class holds the accent colour, the app state, a
 * change callback and text sizes, and invoke turns them into a lambda for a lazy list item. The
 * switch shows appState.isLardeText as read at composition and reports each toggle through
 * onLargeText; the item keeps no state of its own.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.ui.theme.AccessibilityConfig

/** Settings list item with the "large text" accessibility toggle. */
class SettingsAccessibilityItem(
    private val accentColor: Color,
    private val appState: AppState,
    private val onLargeText: (Boolean) -> Unit,
    private val accessibilityConfig: AccessibilityConfig
) {

    /**
     * Calling this draws nothing; it returns a block that renders only when run inside a
     * LazyItemScope, such as a lazy list's item body.
     */
    @Composable
    operator fun invoke(): @Composable LazyItemScope.() -> Unit {
        return {
            SettingSection(title = "Accessibilité", accentColor = accentColor)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF141414))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The description is null, so accessibility services skip the icon and rely on the
                // title text beside it.
                Icon(
                    imageVector = Icons.Default.Accessibility,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = accentColor
                )
                // A weight of 1f gives this column all width left over after the icon and switch,
                // which keeps the switch at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    // Both labels take their sizes from accessibilityConfig rather than fixed sp
                    // values.
                    Text(
                        text = "Grand texte",
                        color = Color.White,
                        fontSize = accessibilityConfig.bodySmSp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Agrandit tous les textes de l'appli (~35%)",
                        color = Color(0xFF999999),
                        fontSize = accessibilityConfig.captionSp
                    )
                }
                // The callback receives the requested new value, and the switch moves only once
                // appState reflects it.
                Switch(
                    checked = appState.isLargeText,
                    onCheckedChange = onLargeText,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.Black,
                        checkedTrackColor = accentColor
                    )
                )
            }
        }
    }

}
