/*
 * Holds the player's settings and listening history in one immutable data class. Every field has a
 * default, so AppState() gives a full starting state.
 */
package ch.nuage.elou4n.models

/**
 * The per-song maps and likedSongIds are keyed by song id strings. Because every field is a val,
 * changes go through copy().
 */
data class AppState(
    val volume: Float = 1f,
    val isShuffled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.NONE,
    val currentSongId: String = "",
    val accentColor: String = "#1DB954",
    val speed: Float = 1.0f,
    val pitchSemitones: Float = 0f,
    val bassGain: Int = 0,
    val isRainbowMode: Boolean = false,
    // Aurora environnement
    val isAuroraEnabled: Boolean = true,
    val auroraIntensity: Float = 0.7f,
    val isLargeText: Boolean = false,
    // Historique des écoutes
    val likedSongIds: List<String> = emptyList(),
    val playCounts: Map<String, Int> = emptyMap(),
    val lastPlayedAt: Map<String, Long> = emptyMap(),
    val listenTimeSeconds: Map<String, Long> = emptyMap()
)
