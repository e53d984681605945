/*
 * Login result: AccountSession.apply keeps token and user in memory and persists userJson
 * unchanged.
 */
package org.dalratra.net

data class AuthEnvelope(val token: String, val user: ServerUser, val userJson: String)
