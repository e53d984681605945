/*
 * Thrown for wrong-length peer keys or reuse of a spent ephemeral key.
 */
package org.dalratra.call

class SecureCallKeyException(message: String) : Exception(message)
