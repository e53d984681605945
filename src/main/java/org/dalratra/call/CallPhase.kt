/*
 * Enumerates the six phases a call can be in, idle through ended.
 */
package org.dalratra.call

enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }
