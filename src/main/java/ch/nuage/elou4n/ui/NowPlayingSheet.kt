/*
 * Renders a full-screen "now playing" bottom sheet that holds no playback state of its own: every
 * value shown comes from the parameters, and every tap or drag is passed back through a callback
 * for the caller to apply and recompose. From top to bottom it draws a faded album-art backdrop,
 * square cover art with a spectrum strip, title and artist with a like button, a seek slider with
 * time labels, the transport row, and a pitch card. The caller must feed changes such as position,
 * pitchSemitones, repeatMode and isLiked back in; otherwise the sliders and icons stay where they
 * were. Text sizes come from the LocalAccessibility settings.
 */
package ch.nuage.elou4n.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.nuage.elou4n.models.RepeatMode
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.SpectrumVisualizer
import ch.nuage.elou4n.ui.components.formatMs
import ch.nuage.elou4n.ui.theme.LocalAccessibility

import coil.compose.AsyncImage

// ── Now Playing Sheet ─────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingSheet(
    song: Song?, isPlaying: Boolean, position: Long, duration: Long,
    repeatMode: RepeatMode, isShuffled: Boolean, pitchSemitones: Float,
    accentColor: Color, spectrumFlow: kotlinx.coroutines.flow.StateFlow<FloatArray>,
    onPlayPause: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit,
    onSeek: (Long) -> Unit, onLike: () -> Unit, onRepeat: () -> Unit,
    onShuffle: () -> Unit, onPitch: (Float) -> Unit, onDismiss: () -> Unit,
) {
    // Accessibility settings from the composition: largeText switches fixed sizes (title 28sp vs
    // 22sp, pitch icons 20dp vs 16dp), and the *Sp fields supply the other font sizes.
    val cfg = LocalAccessibility.current
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The empty dragHandle lambda removes the default handle bar. The container color matches the
    // backdrop gradient's end color, so the faded art blends into the sheet with no visible edge.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF0C0C0C),
        dragHandle = {},
    ) {
        // The backdrop and the content Column are siblings in this Box, so the Column, drawn
        // second, is painted over the 500dp backdrop rather than placed below it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Read once and reused for both the backdrop and the cover, so both render the same
            // image or both fall back together. A null or blank URI skips the backdrop entirely.
            val artUri = song?.albumArtUri
            if (!artUri.isNullOrBlank()) {
                // Backdrop at 12% opacity, cropped to fill a 500dp band; contentDescription is
                // null because it is purely decorative.
                AsyncImage(model = artUri, contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(500.dp).alpha(0.12f),
                contentScale = ContentScale.Crop)
                // Gradient from the sheet color at 30% alpha to fully opaque, so the faint art
                // fades out toward the bottom of the 500dp band.
                Box(Modifier.fillMaxWidth().height(500.dp).background(
                Brush.verticalGradient(listOf(
                    Color(0xFF0C0C0C).copy(alpha = 0.3f),
                    Color(0xFF0C0C0C)
                ))))
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // aspectRatio(1f) makes the cover square at the full content width. BottomCenter
                // alignment is what places the spectrum strip along the bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1A1A1A))
                        .semantics {
                            // The box carries the single spoken label for the cover; the images
                            // inside use null descriptions so screen readers do not announce them
                            // twice. With no song, the label ends with an empty album name.
                            contentDescription = "Pochette : ${song?.album ?: ""}"
                        },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    if (!artUri.isNullOrBlank()) {
                        AsyncImage(
                            model = artUri,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // The explicit Center alignment overrides the box's BottomCenter so the
                        // placeholder note sits in the middle of the empty square.
                        Icon(Icons.Filled.MusicNote, contentDescription = null,
                             modifier = Modifier
                                 .size(80.dp)
                                 .align(Alignment.Center),
                             tint = Color(0xFF333333))
                    }
                    // A 56dp strip fading from transparent to 50% black, drawn over the bottom of
                    // the art so the accent-colored spectrum stays visible on light covers.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.5f)
                                )
                            )
                    )
                    ) {
                        // Receives the StateFlow itself rather than a collected value, so spectrum
                        // updates are collected inside SpectrumVisualizer instead of through this
                        // sheet's parameters.
                        SpectrumVisualizer(
                            spectrumFlow = spectrumFlow,
                            color = accentColor.copy(alpha = 0.8f),
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                Row(modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the texts only the width left after the 52dp like button,
                    // so long titles ellipsize instead of pushing the button off-screen.
                    Column(modifier = Modifier.weight(1f)) {
                        // softWrap = false with maxLines = 1 keeps the title to one line cut with
                        // an ellipsis. A null song shows an em dash.
                        Text(song?.title ?: "—", color = Color.White,
                             fontSize = if (cfg.largeText) 28.sp else 22.sp,
                             fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            song?.artist ?: "—",
                            color = Color(0xFFBBBBBB),
                            fontSize = cfg.bodyLgSp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                    // The comparison `== true` treats a null song, or a null isLiked, as not
                    // liked. Label, icon and tint all switch on the same condition.
                    IconButton(onClick = onLike, modifier = Modifier
                        .size(52.dp)
                        .semantics {
                            contentDescription =
                                if (song?.isLiked == true) "Retirer des favoris" else "Ajouter aux favoris"
                        }) {
                        Icon(
                            if (song?.isLiked == true) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = null,
                            tint = if (song?.isLiked == true) Color.Red else accentColor,
                            modifier = Modifier.size(30.dp),
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // Fraction of the track played, guarded so a zero or unknown duration gives 0
                // instead of dividing by zero. Example: position 90 000 ms of 180 000 ms gives
                // 0.5.
                val fraction = if (duration > 0) position.toFloat() / duration else 0f
                val sliderColors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = Color(0xFF2A2A2A)
                )
                // Each drag change seeks at once, converting the fraction back to milliseconds:
                // dragging to 0.25 of 180 000 ms calls onSeek(45000). With duration 0 the drag is
                // ignored. The thumb follows only as fast as the caller updates position.
                Slider(
                    value = fraction,
                    onValueChange = { f -> if (duration > 0) onSeek((duration * f).toLong()) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Spoken text gives both times in formatMs's format, so screen readers
                            // hear position and total length, not the raw fraction.
                            contentDescription = "Position : ${formatMs(position)} sur ${formatMs(duration)}"
                        },
                    colors = sliderColors,
                )
                // SpaceBetween pins elapsed time under the slider's left end and total duration
                // under its right end.
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Text(formatMs(position), color = Color(0xFF999999), fontSize = cfg.captionSp)
                    Text(formatMs(duration), color = Color(0xFF999999), fontSize = cfg.captionSp)
                }

                Spacer(Modifier.height(24.dp))

                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically) {
                    // Shuffle is shown as a toggle: the accent tint means on and gray means off,
                    // and the label names the action the next tap performs.
                    IconButton(
                        onClick = onShuffle,
                        modifier = Modifier
                            .size(52.dp)
                            .semantics {
                                contentDescription =
                                    if (isShuffled) "Désactiver lecture aléatoire"
                                    else "Activer lecture aléatoire"
                            },
                    ) {
                        Icon(
                            Icons.Filled.Shuffle,
                            contentDescription = null,
                            tint = if (isShuffled) accentColor else Color.Gray,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    IconButton(
                        onClick = onPrev,
                        modifier = Modifier
                            .size(60.dp)
                            .semantics { contentDescription = "Morceau précédent" }
                    ) {
                        Icon(
                            Icons.Filled.SkipPrevious,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(42.dp)
                        )
                    }
                    // A custom circle in place of an IconButton so it can be larger and filled.
                    // background draws the circle, clip comes before clickable so the ripple stays
                    // inside the circle, and the whole 72dp area is the touch target.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                        .background(accentColor, CircleShape)
                        .clip(CircleShape).clickable(onClick = onPlayPause)
                        .semantics { contentDescription = if (isPlaying) "Pause" else "Lecture" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon shows the action a tap performs: Pause while playing, PlayArrow
                        // otherwise. Black tint keeps contrast on the accent fill.
                        Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null, tint = Color.Black,
                    modifier = Modifier.size(38.dp))
                    }
                    IconButton(
                        onClick = onNext,
                        modifier = Modifier
                            .size(60.dp)
                            .semantics { contentDescription = "Morceau suivant" }
                    ) {
                        Icon(
                            Icons.Filled.SkipNext,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(42.dp)
                        )
                    }
                    // The `when` covers every RepeatMode, so adding a mode will not compile until
                    // this label is given for it. The labels read as a cycle NONE, ALL, ONE, off;
                    // the actual change is made by onRepeat.
                    IconButton(
                        onClick = onRepeat,
                        modifier = Modifier
                            .size(52.dp)
                            .semantics {
                                contentDescription = when (repeatMode) {
                                    RepeatMode.NONE -> "Activer répétition"
                                    RepeatMode.ALL -> "Répéter un morceau"
                                    RepeatMode.ONE -> "Désactiver répétition"
                                }
                            },
                    ) {
                        // Only ONE gets the RepeatOne icon. Both ALL and ONE use the accent tint,
                        // and NONE is gray.
                        Icon(
                            if (repeatMode == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                            contentDescription = null,
                            tint = if (repeatMode != RepeatMode.NONE) accentColor else Color.Gray,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // Pitch controls — card
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF141414))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Pitch", color = Color(0xFFAAAAAA), fontSize = cfg.bodySmSp,
                             modifier = Modifier.width(44.dp))
                        // Steps down one whole semitone, clamped at the slider's −12 floor. A
                        // half-step offset is kept: −0.5 goes to −1.5.
                        IconButton(
                            onClick = { onPitch((pitchSemitones - 1f).coerceAtLeast(-12f)) },
                            modifier = Modifier.semantics {
                                contentDescription = "Baisser le pitch"
                            },
                        ) {
                            Icon(Icons.Filled.Remove, contentDescription = null,
                                 tint = Color(0xFFAAAAAA),
                                 modifier = Modifier.size(if (cfg.largeText) 20.dp else 16.dp))
                        }
                        val pitchSliderColors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = Color(0xFF2A2A2A)
                        )
                        // The range −12..12 with 47 steps gives 49 stops, so the slider snaps in
                        // 0.5 semitone increments (24 / 48). Example: −12, −11.5 … 0 … +12. Each
                        // change goes straight to onPitch.
                        Slider(
                            value = pitchSemitones,
                            onValueChange = onPitch,
                            valueRange = -12f..12f,
                            steps = 47,
                            modifier = Modifier.weight(1f)
                                .semantics {
                                    // Only non-negative values get an explicit "+"; negatives
                                    // already carry the minus from format, so −3.5 reads "-3.5"
                                    // and 0 reads "+0.0". "%.1f" uses the device's default locale,
                                    // so the decimal separator can be a comma.
                                    val sign = if (pitchSemitones >= 0) "+" else ""
                                    contentDescription =
                                        "Pitch : $sign${"%.1f".format(pitchSemitones)} demi-tons"
                                },
                            colors = pitchSliderColors,
                        )
                        // Steps up one semitone, clamped at +12: from 11.5 it gives 12.5, coerced
                        // to 12.
                        IconButton(
                            onClick = { onPitch((pitchSemitones + 1f).coerceAtMost(12f)) },
                            modifier = Modifier.semantics {
                                contentDescription = "Monter le pitch"
                            },
                        ) {
                            Icon(Icons.Filled.Add, contentDescription = null,
                                 tint = Color(0xFFAAAAAA),
                                 modifier = Modifier.size(if (cfg.largeText) 20.dp else 16.dp))
                        }
                        // Semitone badge
                        Box(
                            modifier = Modifier
                                .widthIn(min = 52.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (pitchSemitones == 0f) Color(0xFF1E1E1E)
                                    else accentColor.copy(0.18f)
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Same sign and format rule as the slider's spoken label, so the badge
                            // and screen-reader text always agree. The text and background are
                            // muted at exactly 0 and use the accent color otherwise.
                            Text(
                                "${if (pitchSemitones >= 0) "+" else ""}${"%.1f".format(pitchSemitones)}",
                                color = if (pitchSemitones == 0f) Color(0xFF888888) else accentColor,
                                fontSize = cfg.captionSp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Reset appears only when the pitch is not exactly 0 and sets it back to 0f
                    // through the same onPitch callback. Aligned to the card's right edge with no
                    // extra padding.
                    if (pitchSemitones != 0f) {
                        TextButton(
                            onClick = { onPitch(0f) },
                            modifier = Modifier.align(Alignment.End),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Text("Reset", color = Color(0xFFAAAAAA), fontSize = cfg.captionSp)
                        }
                    }
                }

                // Bottom margin so the pitch card does not sit flush against the sheet's lower
                // edge.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
