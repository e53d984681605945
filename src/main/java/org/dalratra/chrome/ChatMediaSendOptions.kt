package org.dalratra.chrome

/** How picked media goes out: the caption sent with it (empty for none). */
data class ChatMediaSendOptions(val caption: String = "")
