/*
 * A short-lived particle that flies out at an angle, slows and fades out. Its radius is half its
 * size.
 */
package com.bridelor.game.game.entities

import kotlin.math.cos
import kotlin.math.sin

class Particle(
    x: Float, y: Float,
    angle: Float,
    speed: Float,
    var lifetime: Float,
    var initialLifetime: Float,
    val color: FloatArray,
    var size: Float
) : Entity(x, y, radius = size / 2f) {

    var alpha: Float = 1f
    var decay: Float = 1f / initialLifetime

    init {
        vx = cos(angle) * speed
        vy = sin(angle) * speed
    }

    override fun update(deltaTime: Float) {
        super.update(deltaTime)
        lifetime -= deltaTime
        // Alpha is the share of life left, e.g. 0.25 s remaining of 1 s → 0.25.
        alpha = (lifetime / initialLifetime).coerceIn(0f, 1f)
        // Cuts speed by 2% on each update call.
        vx *= 0.98f
        vy *= 0.98f
        if (lifetime <= 0f) alive = false
    }
}
