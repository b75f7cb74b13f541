/*
 * Runs a top-down shooter simulation: one player, waves of enemies that enter from beyond the
 * world edges, bullets and short-lived particles, all kept in mutable lists owned by the engine.
 * The host calls update once per frame with elapsed seconds. Each call moves every entity,
 * resolves bullet and contact hits, drives spawning and wave changes, then drops dead entities.
 * Kills, player hits, shockwaves and game over reach outside code through optional callbacks.
 * reset returns the same engine to its starting state for a new run.
 */
package com.bridelor.game.game

import com.bridelor.game.game.entities.Bullet
import com.bridelor.game.game.entities.Enemy
import com.bridelor.game.game.entities.Particle
import com.bridelor.game.game.entities.Player
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class GameEngine(val worldWidth: Float, val worldHeight: Float) {

    // ── Entities ──
    val player = Player(worldWidth / 2f, worldHeight / 2f)
    val enemies = mutableListOf<Enemy>()
    val bullets = mutableListOf<Bullet>()
    val particles = mutableListOf<Particle>()

    // ── Game State ──
    var gameTime = 0f
    var waveNumber = 1
    /**
     * Counts enemies spawned this wave and not yet killed; spawnEnemy raises it, killEnemy lowers
     * it, and a wave can only end once it is back to zero.
     */
    var enemiesRemaining = 0
    var isPaused = false
    var isGameOver = false

    // ── Spawning ──
    var spawnTimer = 0f
    var enemiesSpawned = 0
    var enemiesPerWave = 8
    var spawnInterval = 0.8f

    // ── Callbacks ──
    var onShockwave: ((Float, Float) -> Unit)? = null
    var onEnemyKilled: ((Enemy) -> Unit)? = null
    var onPlayerDamaged: (() -> Unit)? = null
    var onGameOver: (() -> Unit)? = null

    // ── Spawn margins ──
    val margin = 50f

    companion object {
        /**
         * This is a soft cap, because spawners check the size before adding. A muzzle flash,
         * impact or damage burst adds its whole batch once under the cap, so at 149 an impact adds
         * 5 and the list reaches 154. Death explosions are trimmed to the room that is left.
         */
        private const val MAX_PARTICLES = 150
    }

    fun update(deltaTime: Float) {
        // While paused or over, nothing advances, gameTime included.
        if (isGameOver || isPaused) return

        gameTime += deltaTime

        // Update systems in order
        updatePlayer(deltaTime)
        updateBullets(deltaTime)
        updateEnemies(deltaTime)
        updateParticles(deltaTime)
        // Hits are tested on this frame's positions, and entities killed here are only flagged.
        // They stay in the lists until cleanupEntities runs last, and the collision loops skip
        // them by checking alive.
        handleCollisions()
        handleSpawning(deltaTime)
        cleanupEntities()

        // The isGameOver flag makes onGameOver fire once, and later updates return early.
        if (!player.alive && !isGameOver) {
            isGameOver = true
            onGameOver?.invoke()
        }
    }

    private fun updatePlayer(deltaTime: Float) {
        if (!player.alive) return
        player.update(deltaTime)

        // Clamp player to world bounds
        player.x = player.x.coerceIn(margin, worldWidth - margin)
        player.y = player.y.coerceIn(margin, worldHeight - margin)

        // Auto-shoot
        if (player.isShooting && player.shootCooldown <= 0f) {
            shoot()
            player.shootCooldown = player.shootInterval
        }
    }

    private fun shoot() {
        val neon = player.neonColor
        val angle = player.targetAngle
        // Integer division of combo: combo 0–4 gives 1 bullet, 5–9 gives 2, and combo 20 and above
        // is capped at 5.
        val bulletCount = 1 + (player.combo / 5).coerceAtMost(4) // Multi-shot at higher combos

        for (i in 0 until bulletCount) {
            // Offsets are centred on the aim angle, in radians: 2 bullets get -0.06 and +0.06, and
            // 3 bullets get -0.12, 0 and +0.12.
            val offset = if (bulletCount > 1) {
                val spread = 0.12f
                (i - (bulletCount - 1) / 2f) * spread
            } else 0f

            val shootAngle = angle + offset
            // Bullets start 30 units ahead of the player along the shot. Damage is not capped, so
            // combo 10 gives 25 + 20 = 45.
            val bullet = Bullet(
                x = player.x + cos(shootAngle) * 30f,
                y = player.y + sin(shootAngle) * 30f,
                angle = shootAngle,
                damage = 25f + player.combo * 2f // Stronger bullets at higher combos
            )
            bullets.add(bullet)
            spawnMuzzleFlash(player.x + cos(shootAngle) * 30f, player.y + sin(shootAngle) * 30f, shootAngle, neon)
        }
    }

    private fun spawnMuzzleFlash(x: Float, y: Float, angle: Float, color: FloatArray) {
        // The whole flash is skipped at the cap; otherwise all three particles are added.
        if (particles.size >= MAX_PARTICLES) return
        repeat(3) {
            val spreadAngle = angle + (Random.nextFloat() * 0.6f - 0.3f)
            val speed = 100f + Random.nextFloat() * 150f
            particles.add(Particle(
                x = x, y = y,
                angle = spreadAngle,
                speed = speed,
                lifetime = 0.12f,
                initialLifetime = 0.12f,
                color = color,
                size = 3f + Random.nextFloat() * 3f
            ))
        }
    }

    private fun updateBullets(deltaTime: Float) {
        for (bullet in bullets) {
            bullet.update(deltaTime)
            // Kill bullets that go off screen
            if (bullet.x < 0 || bullet.x > worldWidth || bullet.y < 0 || bullet.y > worldHeight) {
                bullet.alive = false
            }
        }
    }

    private fun updateEnemies(deltaTime: Float) {
        for (enemy in enemies) {
            enemy.setTarget(player.x, player.y)
            enemy.update(deltaTime)
        }
    }

    private fun updateParticles(deltaTime: Float) {
        for (particle in particles) {
            particle.update(deltaTime)
        }
    }

    private fun handleCollisions() {
        // Bullet vs Enemy
        for (bullet in bullets) {
            // Each bullet damages at most one enemy because of the break below. Enemies already
            // killed this frame are skipped.
            if (!bullet.alive) continue
            for (enemy in enemies) {
                if (!enemy.alive) continue
                if (bullet.collidesWith(enemy)) {
                    enemy.health -= bullet.damage
                    bullet.alive = false

                    // Impact particles
                    if (particles.size < MAX_PARTICLES) {
                        val enemyColor = enemy.neonColor
                        repeat(5) {
                            particles.add(Particle(
                                x = bullet.x, y = bullet.y,
                                angle = Random.nextFloat() * 6.28f,
                                speed = 80f + Random.nextFloat() * 150f,
                                lifetime = 0.2f,
                                initialLifetime = 0.2f,
                                color = enemyColor,
                                size = 2f + Random.nextFloat() * 4f
                            ))
                        }
                    }

                    // killEnemy runs once per enemy, since it clears alive and both loops skip
                    // dead enemies.
                    if (enemy.health <= 0f) {
                        killEnemy(enemy)
                    }
                    break
                }
            }
        }

        // Player vs Enemy
        for (enemy in enemies) {
            if (!enemy.alive) continue
            // Damage and both callbacks fire for every overlapping live enemy on every tick,
            // whether or not takeDamage changed health.
            if (player.collidesWith(enemy)) {
                player.takeDamage(25f)
                onPlayerDamaged?.invoke()
                onShockwave?.invoke(player.x, player.y)

                // Damage burst particles
                if (particles.size < MAX_PARTICLES) {
                    val damageColor = floatArrayOf(1f, 0.2f, 0.2f, 1f)
                    repeat(9) {
                        particles.add(Particle(
                            x = player.x, y = player.y,
                            angle = Random.nextFloat() * 6.28f,
                            speed = 150f + Random.nextFloat() * 250f,
                            lifetime = 0.35f,
                            initialLifetime = 0.35f,
                            color = damageColor,
                            size = 3f + Random.nextFloat() * 5f
                        ))
                    }
                }
            }
        }
    }

    private fun killEnemy(enemy: Enemy) {
        enemy.alive = false
        enemiesRemaining--
        player.addKill()
        onEnemyKilled?.invoke(enemy)

        // Death explosion particles
        if (particles.size < MAX_PARTICLES) {
            val enemyColor = enemy.neonColor
            val particleCount = when (enemy.type) {
                Enemy.EnemyType.BOSS -> 60
                Enemy.EnemyType.TANK -> 25
                else -> 15
            }
            // With 140 particles live, a BOSS explosion of 60 is cut to 10.
            val available = (MAX_PARTICLES - particles.size).coerceAtMost(particleCount)
            repeat(available) {
                particles.add(Particle(
                    x = enemy.x, y = enemy.y,
                    angle = Random.nextFloat() * 6.28f,
                    speed = 80f + Random.nextFloat() * 300f,
                    lifetime = 0.4f + Random.nextFloat() * 0.4f,
                    initialLifetime = 0.4f,
                    color = enemyColor,
                    size = 3f + Random.nextFloat() * 7f
                ))
            }
        }

        // Shockwave on enemy death
        onShockwave?.invoke(enemy.x, enemy.y)
    }

    private fun handleSpawning(deltaTime: Float) {
        // A new wave starts only when the whole quota has been spawned, all of it is dead and the
        // spawn timer has run down. That tick does nothing else here.
        if (enemiesRemaining <= 0 && spawnTimer <= 0f && enemiesSpawned >= enemiesPerWave) {
            startNextWave()
            return
        }

        spawnTimer -= deltaTime
        // At most one enemy per tick. The timer is reset, not carried over, so a frame longer than
        // spawnInterval loses the extra time.
        if (spawnTimer <= 0f && enemiesSpawned < enemiesPerWave) {
            spawnEnemy()
            spawnTimer = spawnInterval
            enemiesSpawned++
        }
    }

    private fun spawnEnemy() {
        // Choose enemy type based on wave
        val type = when {
            // Branches are tried in order, each with a fresh random draw. At wave 5 the odds are
            // BOSS 8%, TANK 0.92×0.15 ≈ 13.8%, SEEKER 0.92×0.85×0.35 ≈ 27.4% and DRONE ≈ 50.8%.
            waveNumber >= 5 && Random.nextFloat() < 0.08f -> Enemy.EnemyType.BOSS
            waveNumber >= 3 && Random.nextFloat() < 0.15f -> Enemy.EnemyType.TANK
            waveNumber >= 2 && Random.nextFloat() < 0.35f -> Enemy.EnemyType.SEEKER
            else -> Enemy.EnemyType.DRONE
        }

        // Spawn from random edge
        val side = Random.nextInt(4)
        // The spawn point sits margin units outside a random edge, so enemies move in from off
        // screen.
        val (sx, sy) = when (side) {
            0 -> Pair(Random.nextFloat() * worldWidth, -margin) // Top
            1 -> Pair(Random.nextFloat() * worldWidth, worldHeight + margin) // Bottom
            2 -> Pair(-margin, Random.nextFloat() * worldHeight) // Left
            else -> Pair(worldWidth + margin, Random.nextFloat() * worldHeight) // Right
        }

        val enemy = Enemy(sx, sy, type)
        enemies.add(enemy)
        enemiesRemaining++
    }

    private fun startNextWave() {
        // waveNumber is raised first, so the values below use the new wave: wave 2 gets 12 enemies
        // at a 0.72s interval. The interval reaches its 0.2s floor at wave 15.
        waveNumber++
        enemiesPerWave = 8 + waveNumber * 2
        enemiesSpawned = 0
        enemiesRemaining = 0
        spawnTimer = 1.5f // Brief pause between waves
        spawnInterval = (0.8f - waveNumber * 0.04f).coerceAtLeast(0.2f)

        // Heal player a bit between waves
        player.health = (player.health + 20f).coerceAtMost(player.maxHealth)
    }

    /**
     * Removal happens once per tick, after all the iteration loops have finished.
     */
    private fun cleanupEntities() {
        enemies.removeAll { !it.alive }
        bullets.removeAll { !it.alive }
        particles.removeAll { !it.alive }
    }

    /**
     * Callbacks are kept. The player gets 1s of invincibility and the first enemy comes after
     * 0.5s, whereas a fresh engine starts with spawnTimer 0 and spawns on its first tick.
     */
    fun reset() {
        enemies.clear()
        bullets.clear()
        particles.clear()
        player.x = worldWidth / 2f
        player.y = worldHeight / 2f
        player.vx = 0f
        player.vy = 0f
        player.health = player.maxHealth
        player.alive = true
        player.score = 0
        player.combo = 0
        player.maxCombo = 0
        player.comboTimer = 0f
        player.invincibilityTimer = 1f
        player.shootCooldown = 0f
        gameTime = 0f
        waveNumber = 1
        enemiesRemaining = 0
        enemiesSpawned = 0
        enemiesPerWave = 8
        spawnTimer = 0.5f
        spawnInterval = 0.8f
        isGameOver = false
        isPaused = false
    }
}
