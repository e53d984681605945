/*
 * Immutable value holding a file with its duration and nullable waveform string, compared by
 * value.
 */
package org.dalratra.model

import java.io.File

data class ChatVoiceDraftTaken(val file: File, val duration: Double, val waveform: String?)
