/*
 * Orders songs by total listen seconds, largest first, by swapping the arguments.
 */
package ch.nuage.elou4n

import ch.nuage.elou4n.models.Song

import java.util.Comparator

class MostListenedComparator : Comparator<Song> { override fun compare(a: Song, b: Song) = compareValues(b.totalListenSeconds, a.totalListenSeconds) }
