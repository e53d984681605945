package org.dalratra.net

/**
 * Pairs a history title with its list of CloudMessage entries.
 */
data class CloudHistory(val title: String, val messages: List<CloudMessage>)
