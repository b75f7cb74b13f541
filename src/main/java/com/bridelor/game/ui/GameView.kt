/*
 * Draws one game frame from the engine's current state onto a full-size Compose Canvas. Layers go
 * background, particles, enemies, bullets, then player, so each later layer paints over the
 * earlier ones. Dead entities are skipped, as are those outside the screen plus a margin. Engine
 * time drives the player's invincibility blink and the seeker's spin.
 */
package com.bridelor.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

import com.bridelor.game.game.GameEngine
import com.bridelor.game.game.entities.Bullet
import com.bridelor.game.game.entities.Enemy
import com.bridelor.game.game.entities.Particle
import com.bridelor.game.game.entities.Player

// ─── Colors ───
private val BG_COLOR = Color(0xFF050510)
private val PLAYER_CENTER = Color(1f, 1f, 1f, 0.7f) // white 0.7

private val BULLET_GLOW = Color(0f, 0.9f, 1f, 0.7f)  // rgba cyan 0.7
private val BULLET_CORE = Color(1f, 1f, 1f, 0.8f)    // rgba white 0.8

@Composable
fun GameView(
    engine: GameEngine,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(BG_COLOR)
    ) {
        val w = size.width
        val h = size.height
        // The same time value is passed to the enemy and player helpers, so the seeker spin and
        // the player blink use the same clock.
        val time = engine.gameTime

        // Fast background
        drawRect(BG_COLOR)

        // Draw particles (background) — no Path per particle
        drawParticlesFast(this, engine.particles, w, h)

        // Draw enemies that are alive and near the visible area
        val enemies = engine.enemies
        // The culling margin is 100 px past each edge, so enemies partly off-screen still show;
        // with w = 1080, an enemy at x = 1150 is drawn and one at x = 1181 is not.
        for (i in 0 until enemies.size) {
            val enemy = enemies[i]
            if (!enemy.alive) continue
            if (enemy.x > -100f && enemy.x < w + 100f && enemy.y > -100f && enemy.y < h + 100f) {
                drawEnemyFast(this, enemy, time)
            }
        }

        // Draw bullets that are alive and near the visible area
        val bullets = engine.bullets
        for (i in 0 until bullets.size) {
            val bullet = bullets[i]
            if (!bullet.alive) continue
            // Bullets are smaller, so they get a tighter 50 px margin than enemies.
            if (bullet.x > -50f && bullet.x < w + 50f && bullet.y > -50f && bullet.y < h + 50f) {
                drawBulletFast(this, bullet)
            }
        }

        // Draw player
        drawPlayerFast(this, engine.player, time)
    }
}

/**
 * Player ship: white translucent circle + glowing core + targeting line.
 * Blinks while invincible.
 */
private fun drawPlayerFast(drawScope: DrawScope, player: Player, time: Float) {
    // The player is hidden on even ticks of time × 15, so it blinks about 15 times a second. At
    // time 1.0 the tick is 15 (odd), so it is drawn; at 1.07 the tick is 16 (even), so it is
    // skipped.
    if (player.isInvincible && (time * 15f).toInt() % 2 == 0) return

    val cx = player.x
    val cy = player.y
    val r = player.radius
    // neonColor is read as at least three RGB components in the 0–1 range.
    val neon = Color(player.neonColor[0], player.neonColor[1], player.neonColor[2])

    // Soft glow halo
    drawScope.drawCircle(Color.White.copy(alpha = 0.2f), r * 1.6f, Offset(cx, cy))

    // Outer ring
    drawScope.drawCircle(
        neon.copy(alpha = 0.3f),
        r,
        Offset(cx, cy),
        style = Stroke(2.5f)
    )

    // Glowing center core
    drawScope.drawCircle(PLAYER_CENTER, r * 0.2f, Offset(cx, cy))

    // Targeting line
    val lineLen = r * 1.6f
    // The line runs 1.6 radii from the centre along targetAngle in radians. Zero points toward +x,
    // and because screen y grows downward, positive angles turn clockwise.
    drawScope.drawLine(
        color = neon.copy(alpha = 0.5f),
        start = Offset(cx, cy),
        end = Offset(cx + cos(player.targetAngle) * lineLen, cy + sin(player.targetAngle) * lineLen),
        strokeWidth = 2f
    )
}

/**
 * Enemy rendering — shape depends on the enemy type; tanks and bosses get a health bar.
 */
private fun drawEnemyFast(drawScope: DrawScope, enemy: Enemy, time: Float) {
    val cx = enemy.x
    val cy = enemy.y
    val r = enemy.radius
    val neon = Color(enemy.neonColor[0], enemy.neonColor[1], enemy.neonColor[2])

    // Outer glow ring (faint)
    drawScope.drawCircle(neon.copy(alpha = 0.1f), r * 1.2f, Offset(cx, cy))

    when (enemy.type) {
        Enemy.EnemyType.DRONE -> {
            drawScope.drawCircle(neon, r * 0.7f, Offset(cx, cy), style = Stroke(2f))
        }
        Enemy.EnemyType.SEEKER -> {
            // Rotating triangle
            val rot = time * 5f
            // The three vertices sit 2.094 and 4.189 radians (120° and 240°) apart on a circle of
            // 0.8 r. The triangle spins at 5 radians per second of game time.
            val path = Path().apply {
                moveTo(cx + cos(rot) * r * 0.8f, cy + sin(rot) * r * 0.8f)
                lineTo(cx + cos(rot + 2.094f) * r * 0.8f, cy + sin(rot + 2.094f) * r * 0.8f)
                lineTo(cx + cos(rot + 4.189f) * r * 0.8f, cy + sin(rot + 4.189f) * r * 0.8f)
                close()
            }
            drawScope.drawPath(path, neon, style = Stroke(2f))
        }
        Enemy.EnemyType.TANK -> {
            drawScope.drawCircle(neon, r * 0.85f, Offset(cx, cy), style = Stroke(3f))
            // The ratio is clamped to 0–1 so the fill never overflows or inverts. For example,
            // health 30 of 120 gives 0.25, so the fill is 0.45 r wide out of 1.8 r.
            val healthRatio = (enemy.health / enemy.maxHealth).coerceIn(0f, 1f)
            // The dark track is drawn first and the neon fill over it. Both sit 8 px above the top
            // of the circle and are 4 px tall.
            drawScope.drawRect(Color.Black.copy(alpha = 0.4f), Offset(cx - r * 0.9f, cy - r - 8f), Size(r * 1.8f, 4f))
            drawScope.drawRect(neon, Offset(cx - r * 0.9f, cy - r - 8f), Size(r * 1.8f * healthRatio, 4f))
        }
        Enemy.EnemyType.BOSS -> {
            drawScope.drawCircle(neon, r, Offset(cx, cy), style = Stroke(3f))
            drawScope.drawCircle(neon.copy(alpha = 0.3f), r * 0.65f, Offset(cx, cy), style = Stroke(2f))
            val healthRatio = (enemy.health / enemy.maxHealth).coerceIn(0f, 1f)
            // The boss bar is narrower than the tank's (1.5 r) but thicker (5 px). It sits 10 px
            // above the outer ring.
            drawScope.drawRect(Color.Black.copy(alpha = 0.4f), Offset(cx - r * 0.75f, cy - r - 10f), Size(r * 1.5f, 5f))
            drawScope.drawRect(neon, Offset(cx - r * 0.75f, cy - r - 10f), Size(r * 1.5f * healthRatio, 5f))
        }
    }
}

/**
 * Bullet rendering — translucent circles.
 */
private fun drawBulletFast(drawScope: DrawScope, bullet: Bullet) {
    // Glow
    drawScope.drawCircle(BULLET_GLOW, bullet.radius * 2.5f, Offset(bullet.x, bullet.y))
    // Core
    drawScope.drawCircle(BULLET_CORE, bullet.radius, Offset(bullet.x, bullet.y))
}

/**
 * Particle rendering — one circle per visible particle, no Path.
 */
private fun drawParticlesFast(drawScope: DrawScope, particles: List<Particle>, w: Float, h: Float) {
    for (i in 0 until particles.size) {
        val p = particles[i]
        // Particles that are dead, nearly transparent (alpha ≤ 0.02), or more than 20 px
        // off-screen are skipped. Alpha is carried into the colour, so fading particles dim before
        // they vanish.
        if (!p.alive || p.alpha <= 0.02f || p.x < -20f || p.x > w + 20f || p.y < -20f || p.y > h + 20f) continue
        drawScope.drawCircle(
            Color(p.color[0], p.color[1], p.color[2], p.alpha),
            p.size,
            Offset(p.x, p.y)
        )
    }
}
