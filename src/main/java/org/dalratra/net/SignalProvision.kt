/*
 * Pairs a token string with a payload string, both kept as plain text.
 */
package org.dalratra.net

data class SignalProvision(
    val token: String,
    val payload: String
)
