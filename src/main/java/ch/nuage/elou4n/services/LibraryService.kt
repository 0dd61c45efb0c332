/*
 * Queries MediaStore's external audio table for music rows, sorted by artist, album, track and
 * title, and maps each row to a Song. Each song's id and uri are both its content URI string, and
 * its cover URI is built from the album ID. Rows lasting 5 s or less, and rows whose titles begin
 * with PTT or AUD in any letter case, are dropped. A null cursor yields an empty list.
 */
package ch.nuage.elou4n.services

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import ch.nuage.elou4n.models.Song

object LibraryService {
    fun scanLibrary(context: Context): List<Song> {
        val songs = mutableListOf<Song>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        
        // Keeps only rows whose music flag is non-zero.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val sortOrder = "${MediaStore.Audio.Media.ARTIST} ASC, ${MediaStore.Audio.Media.ALBUM} ASC, ${MediaStore.Audio.Media.TRACK} ASC, ${MediaStore.Audio.Media.TITLE} ASC"

        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            null,
            sortOrder
        )

        // use closes the cursor even if a read throws. A null cursor skips the block, and the
        // empty list is returned.
        cursor?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val trackCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
            val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)

            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // Null text columns fall back to fixed placeholder names.
                val title = c.getString(titleCol) ?: "Unknown"
                val artist = c.getString(artistCol) ?: "Unknown Artist"
                val album = c.getString(albumCol) ?: "Unknown Album"
                val albumId = c.getLong(albumIdCol)
                val track = c.getInt(trackCol)
                val duration = c.getLong(durationCol)

                val contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                // Album art URI in MediaStore
                val albumArtUri = Uri.parse("content://media/external/audio/albumart")
                val coverUri = ContentUris.withAppendedId(albumArtUri, albumId).toString()

                // Skip tracks of 5 s or less and titles starting with PTT or AUD
                val upperTitle = title.uppercase()
                // Both the duration and title filters must pass; a track of exactly 5000 ms is
                // excluded. Uppercasing the title first makes the prefix check case-insensitive.
                if (duration > 5000 && !upperTitle.startsWith("PTT") && !upperTitle.startsWith("AUD")) {
                    songs.add(
                        Song(
                            id = contentUri.toString(),
                            title = title,
                            artist = artist,
                            album = album,
                            trackNumber = track,
                            durationMs = duration,
                            uri = contentUri.toString(),
                            albumArtUri = coverUri
                        )
                    )
                }
            }
        }
        return songs
    }
}
