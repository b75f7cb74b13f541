/*
 * Base for circular game objects: update moves the position by velocity × elapsed seconds, and two
 * entities collide when their circles overlap.
 */
package com.bridelor.game.game.entities

import kotlin.math.sqrt

abstract class Entity(
    var x: Float,
    var y: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    var radius: Float = 20f,
    var alive: Boolean = true,
    var health: Float = 100f,
    var maxHealth: Float = 100f
) {
    open fun update(deltaTime: Float) {
        x += vx * deltaTime
        y += vy * deltaTime
    }

    fun distanceTo(other: Entity): Float {
        val dx = x - other.x
        val dy = y - other.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Strictly less, so circles that only touch do not count as colliding.
     */
    fun collidesWith(other: Entity): Boolean =
        distanceTo(other) < radius + other.radius
}
