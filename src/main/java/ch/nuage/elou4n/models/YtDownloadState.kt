/*
 * Five states a download can report, from IDLE to DONE or ERROR.
 */
package ch.nuage.elou4n.models

enum class YtDownloadState { IDLE, LOADING_URL, DOWNLOADING, DONE, ERROR }
