/*
 * Renders a static full-screen notice that tells the user the app is no longer free and names a
 * site to buy it from. It takes no parameters and holds no state. A Box fills the screen with a
 * dark background and centers one Column, which stacks the lock icon and texts with a fixed gap.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Écran plein affiché quand l'application est bloquée.
 */
@Composable
fun BlockedScreen() {
    // These colors are plain local values, shared by the background and the two grey message
    // texts.
    val bg = Color(0xFF0A0A0A)
    val onSurface = Color(0xFFAAAAAA)
    val muted = Color(0xFF888888)

    Box(
        modifier = Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center
    ) {
        // Padding keeps wrapped text off the screen edges, and spacedBy puts 20 dp between each
        // pair of children.
        Column(
            modifier = Modifier.padding(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A null contentDescription makes accessibility services skip the icon and rely on the
            // texts.
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = Color(0xFFFF4444)
            )
            Text(
                text = "Elou4n",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // Centered alignment and the 22 sp line height matter once this sentence wraps on
            // narrow screens.
            Text(
                text = "Cette application n'est plus disponible gratuitement.",
                color = onSurface,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            // The Spacer is itself a spaced child, so the gap between the neighbouring texts is 20
            // + 4 + 20 = 44 dp.
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Merci d'acheter l'appli sur le site :",
                color = muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            // The site is shown as plain text, not a link, so tapping it does nothing.
            Text(
                text = "boutique.example",
                color = Color(0xFF1DB954),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
