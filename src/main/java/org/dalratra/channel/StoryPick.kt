package org.dalratra.channel

import java.io.File

/** One picked media item waiting to become a story. */
data class StoryPick(val file: File, val video: Boolean, val seconds: Double)
