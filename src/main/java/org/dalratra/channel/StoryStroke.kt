/*
 * Holds one drawn stroke: its color, its width and a growable flat list of coordinates.
 */
package org.dalratra.channel

class StoryStroke(
  val color: Int,
  val width: Float,
  val points: ArrayList<Float> = ArrayList()
)
