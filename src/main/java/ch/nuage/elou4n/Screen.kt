/*
 * The screens the app can show, one constant per screen.
 */
package ch.nuage.elou4n

enum class Screen { HOME, LIBRARY, LIKED, RECENT, MOST_PLAYED, ONLINE, YOUTUBE, SETTINGS }
