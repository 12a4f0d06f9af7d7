package org.lansaza.lib.orientationprovider

/**
 * One set of orientation readings in degrees, in the order RenderState.setCrop takes them: the
 * tilt around the x axis, the tilt around the y axis, the turn around the z axis and the compass
 * heading.
 */
class OrientationEvent(
    val cropLeft: Float,
    val cropTop: Float,
    val cropRight: Float,
    val cropBottom: Float,
)
