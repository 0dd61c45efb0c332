/*
 * Forwards each YouTube video it is invoked with to the view model's ytDownload.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.YoutubeVideo

internal class YtDownloadRef(private val vm: MainViewModel) : (YoutubeVideo) -> Unit {
    override fun invoke(video: YoutubeVideo) { vm.ytDownload(video) }
}
