/*
 * An exception carrying a message and an HTTP status, which is 0 when no status is given.
 */
package org.dalratra.net

class ServerException(message: String, val code: Int = 0) : Exception(message)
