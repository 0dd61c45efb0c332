/*
 * Stores AppState as JSON in state.json in the app's private files directory, using Gson. load
 * returns a default AppState when the file is missing, unreadable or unparsable. save overwrites
 * the whole file and silently ignores any failure.
 */
package ch.nuage.elou4n.services

import android.content.Context
import ch.nuage.elou4n.models.AppState
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

object PersistenceService {
    private const val FILE_NAME = "state.json"
    private val gson: Gson = GsonBuilder()
        .create()

    fun load(context: Context): AppState {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) {
                val json = file.readText()
                // Gson returns null for empty input, so an empty file also yields a default state.
                gson.fromJson(json, AppState::class.java) ?: AppState()
            } else {
                AppState()
            }
        } catch (e: Exception) {
            AppState()
        }
    }

    fun save(context: Context, state: AppState) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            val json = gson.toJson(state)
            // writeText replaces the previous contents rather than appending to them.
            file.writeText(json)
        } catch (e: Exception) {
        }
    }
}
