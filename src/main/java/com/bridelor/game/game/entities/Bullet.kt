/*
 * A projectile fired at a fixed angle and speed that flies straight and dies after its lifetime;
 * at the default 800 units per second it covers 1200 units in 1.5 s.
 */
package com.bridelor.game.game.entities

import kotlin.math.cos
import kotlin.math.sin

class Bullet(
    x: Float, y: Float,
    angle: Float,
    speed: Float = 800f,
    var damage: Float = 25f
) : Entity(x, y, 0f, 0f, radius = 5f) {

    var lifetime: Float = 1.5f // seconds
    var trailPositions = mutableListOf<Pair<Float, Float>>()

    init {
        vx = cos(angle) * speed
        vy = sin(angle) * speed
    }

    override fun update(deltaTime: Float) {
        trailPositions.add(Pair(x, y))
        // Stores the position before each move and keeps only the newest 8.
        if (trailPositions.size > 8) trailPositions.removeAt(0)

        super.update(deltaTime)

        lifetime -= deltaTime
        if (lifetime <= 0f) alive = false
    }
}
