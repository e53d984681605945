/*
 * Describes one linked device: its id, name, model, IP, country, and whether it is current.
 */
package org.dalratra.net

data class SignalDevice(
    val deviceId: Int,
    val name: String,
    val model: String,
    val ip: String,
    val country: String,
    val current: Boolean
)
