/*
 * Checks GameEngine's rules on an 800 x 480 engine that is reset and then stepped through update
 * in fixed small steps, so every timing checked is a sum of steps. The tests write the engine's
 * public lists, wave counters and player fields directly, then read them back. shootDown and
 * killAll place still, 1000-damage bullets on enemies so that each kill lands on the next update.
 * Thresholds are tested on both sides, for example the combo at 1.9 s and again 0.2 s later.
 */
package com.bridelor.game.game

import com.bridelor.game.game.entities.Bullet
import com.bridelor.game.game.entities.Enemy
import com.bridelor.game.game.entities.Enemy.EnemyType
import com.bridelor.game.game.entities.Particle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.atan2

/** The game's rules, run through GameEngine.update as the render loop runs it. */
class GameEngineTest {
    private val engine = GameEngine(800f, 480f).also { it.reset() }
    private val player = engine.player

    /**
     * Float sums drift, so run may take one step more or fewer than seconds / step; the checks
     * near a threshold leave room for this.
     */
    private fun run(seconds: Float, step: Float = 0.01f) {
        var t = 0f
        while (t < seconds) { engine.update(step); t += step }
    }

    /** An enemy of [type] at (x, y) with a bullet on it strong enough to kill it. */
    private fun shootDown(type: EnemyType, x: Float, y: Float) {
        engine.enemies.add(Enemy(x, y, type))
        // Keeps enemiesRemaining in step with the hand-added enemy, matching the spawn test, where
        // two spawns give a count of 2.
        engine.enemiesRemaining++
        engine.bullets.add(Bullet(x, y, angle = 0f, speed = 0f, damage = 1000f))
    }

    /** Bullets on every enemy; one that another's bullet met first gets the next round. */
    private fun killAll() = repeat(10) {
        engine.enemies.forEach { engine.bullets.add(Bullet(it.x, it.y, angle = 0f, speed = 0f, damage = 1000f)) }
        engine.update(0.001f)
    }

    @Test
    fun firesAtTheShootIntervalInAFanThatGrowsWithCombo() {
        player.isShooting = true
        player.targetAngle = 1f
        engine.update(0.01f)
        assertEquals(1, engine.bullets.size)
        assertEquals(25f, engine.bullets[0].damage)
        // After the first shot, 0.1 s more gives no second bullet but 0.13 s does, so the shoot
        // interval lies between the two.
        run(0.1f)
        assertEquals(1, engine.bullets.size)
        run(0.03f)
        assertEquals(2, engine.bullets.size)

        // Combo 4 gives one bullet, 5 gives two, 14 gives three, and 20 or 40 give five. Damage is
        // 25 + 2 × combo, for example 33 at combo 4. The mean bullet angle must equal targetAngle,
        // so the fan is centred on the aim.
        for ((combo, count) in listOf(4 to 1, 5 to 2, 14 to 3, 20 to 5, 40 to 5)) {
            engine.bullets.clear()
            player.combo = combo
            // A live comboTimer keeps the combo from running out in this step, and a zero cooldown
            // makes the step fire.
            player.comboTimer = 1f
            player.shootCooldown = 0f
            engine.update(0.001f)
            assertEquals("combo $combo", count, engine.bullets.size)
            val angles = engine.bullets.map { atan2(it.vy, it.vx) }
            assertEquals(1f, angles.average().toFloat(), 1e-4f)
            assertTrue(engine.bullets.all { it.damage == 25f + 2f * combo })
        }
    }

    @Test
    fun enemiesSpawnFromTheEdgesAndChaseThePlayer() {
        // A long invincibility keeps contact from cutting the test short.
        player.invincibilityTimer = 100f
        while (engine.enemies.isEmpty()) engine.update(0.01f)
        assertEquals(0.5f, engine.gameTime, 0.011f)
        val enemy = engine.enemies.single()
        // The spawn lies at least margin beyond one of the edges.
        assertTrue(enemy.x <= -engine.margin || enemy.x >= 800f + engine.margin ||
            enemy.y <= -engine.margin || enemy.y >= 480f + engine.margin)
        val before = enemy.distanceTo(player)
        run(0.5f)
        // The enemy closes over 40 px in 0.5 s, which is more than 80 px/s.
        assertTrue(enemy.distanceTo(player) < before - 40f)
        run(0.8f)
        // By about 1.8 s a second enemy has spawned, and enemiesRemaining counts both.
        assertEquals(2, engine.enemies.size)
        assertEquals(2, engine.enemiesRemaining)
    }

    @Test
    fun waveTypesFollowTheWaveNumber() {
        player.invincibilityTimer = 100f
        for ((wave, types) in listOf(
            1 to setOf(EnemyType.DRONE),
            2 to setOf(EnemyType.DRONE, EnemyType.SEEKER),
            3 to setOf(EnemyType.DRONE, EnemyType.SEEKER, EnemyType.TANK),
            5 to EnemyType.values().toSet(),
        )) {
            // Each round clears the field and makes spawning immediate, with a wave too large to
            // finish. That way 0.4 s of 1 ms steps spawns enough to show every type the wave
            // allows.
            engine.enemies.clear()
            engine.waveNumber = wave
            engine.enemiesSpawned = 0
            engine.enemiesPerWave = 400
            engine.spawnInterval = 0f
            engine.spawnTimer = 0f
            run(0.4f, 0.001f)
            assertEquals("wave $wave", types, engine.enemies.map { it.type }.toSet())
        }
    }

    @Test
    fun aClearedWaveStartsTheNextWithMoreEnemiesFasterSpawnsAndHealing() {
        player.invincibilityTimer = 100f
        // The last of the eight spawns at 6.1 s; bullets off the screen die, so it comes in first.
        run(7.2f)
        // Eight spawns at 0.5 s plus multiples of 0.8 s: 0.5 + 7 × 0.8 = 6.1.
        assertEquals(8, engine.enemies.size)
        player.health = 50f
        killAll()
        while (engine.waveNumber == 1 && engine.gameTime < 8f) engine.update(0.01f)
        assertEquals(2, engine.waveNumber)
        // Wave 2 brings 12 enemies, an interval of 0.8 × 0.9 = 0.72 s, and health 50 + 20 = 70.
        assertEquals(12, engine.enemiesPerWave)
        assertEquals(0.72f, engine.spawnInterval, 1e-5f)
        assertEquals(70f, player.health)
        // The new wave's first spawn is expected between 1.45 s and 1.55 s after the wave begins.
        run(1.45f)
        assertTrue(engine.enemies.isEmpty())
        run(0.1f)
        assertEquals(1, engine.enemies.size)

        engine.waveNumber = 20
        // Sets wave 20 as cleared: all of its enemies spawned and none remaining.
        engine.enemiesSpawned = engine.enemiesPerWave
        engine.enemies.clear()
        engine.enemiesRemaining = 0
        player.health = 95f
        run(1f)
        assertEquals(21, engine.waveNumber)
        assertEquals(50, engine.enemiesPerWave)
        assertEquals(0.2f, engine.spawnInterval)
        // 95 + 20 would be 115, but health stops at 100.
        assertEquals(100f, player.health)
    }

    @Test
    fun aBulletDamagesTheFirstEnemyItOverlapsAndDies() {
        val first = Enemy(400f, 100f).also { engine.enemies.add(it) }
        val second = Enemy(400f, 100f).also { engine.enemies.add(it) }
        engine.bullets.add(Bullet(400f, 100f, angle = 0f, speed = 0f, damage = 10f))
        engine.update(0.001f)
        // Only the first enemy in the list is hit: 30 - 10 = 20, while the second keeps 30.
        assertEquals(20f, first.health)
        assertEquals(30f, second.health)
        assertTrue(engine.bullets.isEmpty())
    }

    @Test
    fun killsScoreTenTimesTheComboWhichExpiresAfterItsWindow() {
        player.invincibilityTimer = 100f
        shootDown(EnemyType.DRONE, 100f, 100f)
        engine.update(0.01f)
        assertEquals(10, player.score)
        shootDown(EnemyType.BOSS, 700f, 100f)
        engine.update(0.01f)
        // Each kill scores 10 × the combo after it: 10 at combo 1, then 20 more for the boss at
        // combo 2, whatever the type.
        assertEquals(30, player.score)
        assertEquals(2, player.combo)
        run(1.9f)
        assertEquals(2, player.combo)
        // The combo outlives 1.9 s and is gone by 2.1 s, while maxCombo keeps 2.
        run(0.2f)
        assertEquals(0, player.combo)
        assertEquals(2, player.maxCombo)
        shootDown(EnemyType.DRONE, 100f, 100f)
        engine.update(0.01f)
        // After expiry a kill starts again at combo 1, so the score goes 30 + 10 = 40.
        assertEquals(40, player.score)
        assertEquals(2, player.maxCombo)
    }

    @Test
    fun aKillsParticleBurstStopsTheListAt150() {
        // 140 particles that live 10 s; the tank's kill burst must stop the list at 150.
        repeat(140) { engine.particles.add(Particle(0f, 0f, 0f, 0f, 10f, 10f, floatArrayOf(1f, 1f, 1f, 1f), 2f)) }
        shootDown(EnemyType.TANK, 100f, 100f)
        engine.update(0.001f)
        assertEquals(150, engine.particles.size)
    }

    @Test
    fun contactCostsHealthThenInvincibilityAndDeathEndsTheGameOnce() {
        var gameOvers = 0
        engine.onGameOver = { gameOvers++ }
        player.invincibilityTimer = 0f
        player.combo = 3
        player.comboTimer = 2f
        engine.enemies.add(Enemy(player.x, player.y))
        engine.update(0.01f)
        // Contact costs 25 health and clears the combo.
        assertEquals(75f, player.health)
        assertEquals(0, player.combo)
        run(0.45f)
        assertEquals(75f, player.health)
        // Health is still 75 at 0.46 s and 50 by 0.56 s, which bounds the invincibility after a
        // hit.
        run(0.1f)
        assertEquals(50f, player.health)

        run(1.2f)
        assertEquals(0f, player.health)
        assertFalse(player.alive)
        assertTrue(engine.isGameOver)
        // After death gameTime stops advancing, and onGameOver must have run only once across the
        // further updates.
        val time = engine.gameTime
        run(1f)
        assertEquals(1, gameOvers)
        assertEquals(time, engine.gameTime)
    }
}
