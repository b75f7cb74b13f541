/*
 * Keeps the player's shooting, invincibility and combo state on top of Entity. update counts
 * shootCooldown, invincibilityTimer and comboTimer down to zero each frame, and drops the combo
 * once its window runs out. takeDamage and addKill set those timers again.
 */
package com.bridelor.game.game.entities

class Player(
    x: Float = 0f,
    y: Float = 0f
) : Entity(x, y, health = 100f, maxHealth = 100f, radius = 25f) {

    var targetAngle: Float = 0f
    var aimX: Float = 0f
    var aimY: Float = 0f

    var isShooting: Boolean = false
    var shootCooldown: Float = 0f
    val shootInterval: Float = 0.12f

    var moveSpeed: Float = 350f

    var invincibilityTimer: Float = 0f
    var score: Int = 0
    var combo: Int = 0
    var comboTimer: Float = 0f
    var maxCombo: Int = 0
    val comboWindow: Float = 2f

    override fun update(deltaTime: Float) {
        super.update(deltaTime)
        // Each timer stops at zero rather than going negative, so a "> 0" check means time is
        // still left.
        shootCooldown = (shootCooldown - deltaTime).coerceAtLeast(0f)
        invincibilityTimer = (invincibilityTimer - deltaTime).coerceAtLeast(0f)
        comboTimer = (comboTimer - deltaTime).coerceAtLeast(0f)
        if (comboTimer <= 0f && combo > 0) combo = 0
    }

    fun takeDamage(amount: Float) {
        // While the 0.5 s window after a hit lasts, further hits do nothing, and the combo is kept
        // too.
        if (invincibilityTimer > 0f) return
        health = (health - amount).coerceAtLeast(0f)
        invincibilityTimer = 0.5f
        combo = 0
        if (health <= 0f) alive = false
    }

    fun addKill() {
        combo++
        if (combo > maxCombo) maxCombo = combo
        comboTimer = comboWindow
        // Each kill scores ten times the current combo, so three chained kills give 10 + 20 + 30 =
        // 60.
        score += combo * 10
    }

    val isInvincible: Boolean get() = invincibilityTimer > 0f

    val neonColor: FloatArray get() {
        // Example: combo 10 gives t = 0.5 and the colour (0.6, 0.55, 1, 1); any combo of 20 or
        // more stays at (1, 0.3, 1, 1).
        val t = (combo / 20f).coerceIn(0f, 1f)
        return floatArrayOf(0.2f + t * 0.8f, 0.8f - t * 0.5f, 1.0f, 1.0f)
    }
}
