/*
 * Bundles three string lists: peers, channels and silent, compared by value.
 */
package org.dalratra.net

data class PushMutedLists(val peers: List<String>, val channels: List<String>, val silent: List<String>)
