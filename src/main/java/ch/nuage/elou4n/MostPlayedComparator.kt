/*
 * Orders songs by play count, highest first, by swapping the arguments.
 */
package ch.nuage.elou4n

import ch.nuage.elou4n.models.Song

import java.util.Comparator

class MostPlayedComparator : Comparator<Song> { override fun compare(a: Song, b: Song) = compareValues(b.playCount, a.playCount) }
