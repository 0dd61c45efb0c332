/*
 * Lays out update status as a horizontally centered column driven by three observed states. The
 * version line is always shown. The percentage label and progress bar appear only while a download
 * is reported, and a red error line appears only when a message exists. Each State value is read
 * inside the composable, so a change to any of them recomposes this screen.
 */
package ch.nuage.elou4n.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Écran d'état : version disponible/installée, barre de progression du téléchargement, éventuelle erreur.
@Composable
fun MainScreenStatusContent(updateProgress: State<Int>,
                            accent: Color, updateVersion: State<String>, updateError: State<String?>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Disponible : ${updateVersion.value}  •  Installée : 1.25", color = Color(0xFFAAAAAA), fontSize = 14.sp)
        // A negative value means no download is running, so a progress of 0 still shows an empty
        // bar.
        if (updateProgress.value >= 0) {
            Spacer(Modifier.height(16.dp))
            Text("Téléchargement… ${updateProgress.value}%", color = Color(0xFF888888), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Converts the percentage to a fraction, so 42 fills 0.42 of the track.
            LinearProgressIndicator(progress = { updateProgress.value / 100f },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = accent,
                                    trackColor = Color(0xFF2A2A2A))
        }
        if (updateError.value != null) {
            Spacer(Modifier.height(12.dp))
            // The non-null assertion depends on the null check just above.
            Text(updateError.value!!, color = Color(0xFFFF6B6B), fontSize = 13.sp)
        }
    }
}
