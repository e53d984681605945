/*
 * Holds a swipe action's title, color, optional icon and click handler.
 */
package org.dalratra.anim.chat

class SwipeAction(
    val title: String,
    val color: Int,
    val icon: Int = 0,
    val onClick: () -> Unit,
)
