/*
 * Thrown by frame opening for malformed, unauthenticated or mismatched-nonce frames.
 */
package org.dalratra.call

class SecureCallFrameException(message: String) : Exception(message)
