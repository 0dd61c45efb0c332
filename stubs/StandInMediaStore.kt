// Stand-in for the device's MediaStore (authority "media"), which Robolectric lacks. It indexes the
// audio files of the folders named by the setting elou4n.musicDirs (paths separated by ':'), as a
// media scanner would, into an SQLite table and answers queries on the audio table with their
// projection, selection and sort order; openFile serves a row's file for playback. Files under a
// folder named "Ringtones" are not music.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException

class StandInMediaStore : ContentProvider() {
    private val db by lazy { SQLiteDatabase.create(null) }

    override fun onCreate() = true

    override fun shutdown() = db.close()

    /** Indexes the folders again, keeping the id of every file already seen; new files get higher ids. */
    @Synchronized
    private fun scan() {
        db.execSQL("CREATE TABLE IF NOT EXISTS audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT, " +
            "artist TEXT, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER, is_music INTEGER)")
        val files = (System.getProperty("elou4n.musicDirs") ?: "").split(':').filter { it.isNotBlank() }
            .flatMap { File(it).walkTopDown().filter { f -> f.isFile }.toList() }
            .sortedWith(compareBy({ it.lastModified() }, { it.path }))
        db.delete("audio", "_data NOT IN (${files.joinToString(",") { "?" }})", files.map { it.path }.toTypedArray())
        for (f in files) {
            val info = WavInfo.read(f) ?: continue
            val tags = info.tags
            val album = tags["IPRD"] ?: f.parentFile!!.name
            db.insertWithOnConflict("audio", null, ContentValues().apply {
                put(Media.DATA, f.path)
                put(Media.TITLE, tags["INAM"] ?: f.nameWithoutExtension)
                put(Media.ARTIST, tags["IART"])
                put(Media.ALBUM, album)
                put(Media.ALBUM_ID, album.hashCode().toLong() and 0xffffffL)
                put(Media.TRACK, tags["ITRK"]?.toIntOrNull() ?: 0)
                put(Media.DURATION, info.durationMs)
                put(Media.IS_MUSIC, if (f.path.split('/').contains("Ringtones")) 0 else 1)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /**
     * The uri is ignored, so every query reads the audio table, unlike MediaStore, which answers
     * from the table the uri names.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        scan()
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
    }

    // A row's id comes from a query, which has indexed the folders already.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.rawQuery("SELECT _data FROM audio WHERE _id = ?", arrayOf(uri.lastPathSegment)).use { c ->
            if (c.moveToFirst()) c.getString(0) else throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "audio/wav"
    /**
     * Writes change nothing in this stub, unlike MediaStore, which inserts, deletes and updates
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
