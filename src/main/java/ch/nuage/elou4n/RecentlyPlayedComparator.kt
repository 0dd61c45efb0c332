/*
 * Orders songs by last played time, most recent first, by swapping the arguments.
 */
package ch.nuage.elou4n

import ch.nuage.elou4n.models.Song

import java.util.Comparator

class RecentlyPlayedComparator : Comparator<Song> { override fun compare(a: Song, b: Song) = compareValues(b.lastPlayedAt, a.lastPlayedAt) }
