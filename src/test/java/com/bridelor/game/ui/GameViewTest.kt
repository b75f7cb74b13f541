/*
 * Draws GameView for a hand-built engine inside MainActivity, using Robolectric's native graphics
 * on an 800 x 480 dp mdpi screen, where one dp is one pixel. Engine coordinates are therefore
 * bitmap pixels. draw replaces the content, waits for idle, paints the whole decor view into a
 * bitmap and returns the RGB at the points asked for. Entities are placed at known spots, and the
 * checks use loose thresholds around them.
 */
package com.bridelor.game.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bridelor.game.MainActivity
import com.bridelor.game.game.GameEngine
import com.bridelor.game.game.entities.Bullet
import com.bridelor.game.game.entities.Enemy
import com.bridelor.game.game.entities.Particle
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** GameView draws a given engine; the pixels are read back from Compose. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-mdpi")
class GameViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val engine = GameEngine(800f, 480f).also { it.reset() }

    /** Red, green and blue (0..255) of each pixel asked for, from a fresh drawing of the engine. */
    private fun draw(vararg points: Pair<Int, Int>): List<List<Int>> {
        // setContent replaces whatever was shown before, so each call draws the engine as it is
        // now.
        compose.runOnUiThread { compose.activity.setContent { GameView(engine) } }
        compose.waitForIdle()
        val bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { compose.activity.window.decorView.draw(Canvas(bitmap)) }
        return points.map { (x, y) ->
            bitmap.getPixel(x, y).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
        }
    }

    @Test
    fun drawsTheBackgroundParticlesEnemiesBulletsAndPlayer() {
        // Zero invincibility draws the player steadily, without blinking.
        engine.player.invincibilityTimer = 0f
        engine.particles.add(Particle(100f, 100f, 0f, 0f, 1f, 1f, floatArrayOf(1f, 0.2f, 0.2f, 1f), 6f))
        // The bar samples sit above each enemy. The damaged tank's bar is lit on its left and dark
        // on its right, the full-health drone shows only dark 26 px up, and the boss has a bar 63
        // px above its centre.
        engine.enemies.add(Enemy(600f, 240f, Enemy.EnemyType.TANK).also { it.health = 45f })
        engine.enemies.add(Enemy(600f, 400f, Enemy.EnemyType.DRONE))
        engine.enemies.add(Enemy(250f, 160f, Enemy.EnemyType.BOSS))
        engine.bullets.add(Bullet(200f, 400f, angle = 0f))
        // Nine names need component6 to component9, declared at the end of the file.
        val (background, particle, barFull, barEmpty, droneBar, bossBar, bullet, core, ring) = draw(
            10 to 470, 100 to 100, 580 to 204, 620 to 204, 590 to 374, 250 to 97, 200 to 400, 400 to 243, 400 to 265,
        )
        assertTrue(background == listOf(5, 5, 16))
        assertTrue(particle[0] > 200 && particle[1] < 80 && particle[2] < 80)
        assertTrue(barFull[0] > 190 && barFull[1] < 40 && barFull[2] > 240)
        assertTrue(barEmpty.all { it < 40 })
        assertTrue(droneBar.all { it < 40 })
        assertTrue(bossBar[0] > 240 && bossBar[1] < 20 && bossBar[2] in 110..140)
        assertTrue(bullet.all { it > 180 })
        assertTrue(core.all { it > 180 })
        // The player starts at the centre (400, 240): 3 px below it the core is bright, and 25 px
        // below it the ring has more blue and green than red.
        assertTrue(ring[2] > ring[0] + 40 && ring[1] > ring[0] + 20)
    }

    @Test
    fun theInvinciblePlayerBlinks() {
        engine.player.invincibilityTimer = 1f
        engine.gameTime = 0f
        // The blink follows gameTime: at 0 only the background shows at the core, at 0.1 the
        // player is drawn.
        assertTrue(draw(400 to 243).single() == listOf(5, 5, 16))
        engine.gameTime = 0.1f
        assertTrue(draw(400 to 243).single().all { it > 180 })
    }
}

/**
 * The standard library declares List destructuring only up to component5, so these extend it to
 * nine.
 */
private operator fun <T> List<T>.component6() = this[5]
private operator fun <T> List<T>.component7() = this[6]
private operator fun <T> List<T>.component8() = this[7]
private operator fun <T> List<T>.component9() = this[8]
