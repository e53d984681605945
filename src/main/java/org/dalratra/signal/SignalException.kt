/*
 * Exception carrying a message text, thrown by SignalCrypto.open.
 */
package org.dalratra.signal

class SignalException(message: String) : Exception(message)
