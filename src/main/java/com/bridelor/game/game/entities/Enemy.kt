/*
 * An enemy that heads straight for a target set through setTarget at its type's speed while
 * weaving side to side along a sine wobble. The type also fixes its health, radius, score value
 * and colour.
 */
package com.bridelor.game.game.entities

import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class Enemy(x: Float, y: Float, var type: EnemyType = EnemyType.DRONE) :
    Entity(x, y, radius = 18f, health = 30f, maxHealth = 30f) {

    /**
     * Per type: starting and maximum health, movement speed, and the score value.
     */
    enum class EnemyType(val baseHealth: Float, val baseSpeed: Float, val scoreValue: Int) {
        DRONE(30f, 180f, 10),
        SEEKER(20f, 280f, 15),
        TANK(90f, 100f, 30),
        BOSS(500f, 80f, 200)
    }

    var targetX = 0f
    var targetY = 0f
    /**
     * Random start phase so enemies spawned together do not weave in step.
     */
    var wobblePhase = Random.nextFloat() * 6.28f
    var wobbleAmplitude: Float = when (type) {
        EnemyType.DRONE -> 30f
        EnemyType.SEEKER -> 50f
        EnemyType.TANK -> 15f
        EnemyType.BOSS -> 40f
    }

    init {
        // Replaces the constructor's fixed health and radius with the values for the chosen type.
        health = type.baseHealth
        maxHealth = type.baseHealth
        radius = when (type) {
            EnemyType.DRONE -> 18f
            EnemyType.SEEKER -> 14f
            EnemyType.TANK -> 30f
            EnemyType.BOSS -> 55f
        }
    }

    fun setTarget(tx: Float, ty: Float) {
        targetX = tx
        targetY = ty
    }

    /**
     * Moves x and y itself instead of calling the base update, so the wobble can be added to the
     * velocity step.
     */
    override fun update(deltaTime: Float) {
        val dx = targetX - x
        val dy = targetY - y
        val dist = sqrt(dx * dx + dy * dy)
        val speed = type.baseSpeed

        // At zero distance the previous velocity is kept, so an enemy sitting on its target keeps
        // drifting in its last direction.
        if (dist > 0) {
            vx = (dx / dist) * speed
            vy = (dy / dist) * speed
        }

        // Wobble perp to movement
        wobblePhase += deltaTime * 4f
        // Unit vector at right angles to the path to the target; the 0.001 avoids dividing by
        // zero.
        val perpX = -dy / (dist + 0.001f)
        val perpY = dx / (dist + 0.001f)
        val wobble = sin(wobblePhase) * wobbleAmplitude
        // Example: a DRONE at dt 0.016 moves 180 × 0.016 = 2.88 units toward the target, plus up
        // to 30 × 0.016 = 0.48 units sideways.
        x += vx * deltaTime + perpX * wobble * deltaTime
        y += vy * deltaTime + perpY * wobble * deltaTime
    }

    /**
     * RGBA fractions from 0 to 1, rebuilt for the current type each time it is read.
     */
    val neonColor: FloatArray
        get() = when (type) {
            EnemyType.DRONE -> floatArrayOf(1f, 0.3f, 0.1f, 1f)
            EnemyType.SEEKER -> floatArrayOf(1f, 0.6f, 0f, 1f)
            EnemyType.TANK -> floatArrayOf(0.8f, 0.1f, 1f, 1f)
            EnemyType.BOSS -> floatArrayOf(1f, 0f, 0.5f, 1f)
        }
}
