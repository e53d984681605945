/*
 * Immutable value holding a voice draft's file, its file name, duration and optional waveform
 * string, compared by value.
 */
package org.dalratra.model

import java.io.File

data class ChatVoiceDraft(val fileName: String, val duration: Double, val waveform: String?, val file: File)
