/*
 * Lists the three repeat choices; AppState defaults to NONE.
 */
package ch.nuage.elou4n.models

enum class RepeatMode { NONE, ALL, ONE }
