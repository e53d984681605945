package org.dalratra.inbox

/** One line of a support menu group: an icon, a title and what a tap does. */
class Row(val icon: Int, val title: String, val action: () -> Unit)
