/*
 * Shows TwinStickControls alone on an 800 x 480 screen, bound to a fresh engine's player, and
 * injects touches at the two stick centres. Each test reads the player fields the sticks write
 * right after each gesture step, then steps the engine to check that those fields drive movement
 * and firing.
 */
package com.bridelor.game.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import com.bridelor.game.MainActivity
import com.bridelor.game.game.GameEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.PI
import kotlin.math.atan2

/** The sticks on the engine's player, as GameScreen joins them, on an 800 x 480 screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
class TwinStickControlsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val engine = GameEngine(800f, 480f).also { it.reset() }
    private val player = engine.player
    /**
     * 140 px in from each side and 160 px above the bottom, the same spots AppFlowTest touches.
     */
    private val leftStick = Offset(140f, 320f)
    private val rightStick = Offset(660f, 320f)

    @Before
    fun showTheSticks() = compose.runOnUiThread {
        compose.activity.setContent { TwinStickControls(player, 800f, 480f) }
    }

    private fun touch(block: androidx.compose.ui.test.TouchInjectionScope.() -> Unit) =
        compose.onRoot().performTouchInput(block)

    @Test
    fun leftStickMovesThePlayerInsideTheWorldUntilLifted() {
        touch { down(leftStick) }
        assertEquals(0f, player.vx)
        assertEquals(0f, player.vy)

        // 90 px is the full range, giving (0, -350). 30 px is a third, 350 / 3 ≈ 116.7, and 300 px
        // is held to 350.
        touch { moveTo(leftStick + Offset(0f, -90f)) }
        assertEquals(0f, player.vx, 1e-3f)
        assertEquals(-350f, player.vy, 1e-3f)
        touch { moveTo(leftStick + Offset(30f, 0f)) }
        assertEquals(350f / 3, player.vx, 1e-2f)
        touch { moveTo(leftStick + Offset(300f, 0f)) }
        assertEquals(350f, player.vx, 1e-3f)

        engine.update(0.05f)
        // One 0.05 s step moves x from 400 by 350 × 0.05 = 17.5.
        assertEquals(400f + 350f * 0.05f, player.x, 1e-3f)
        repeat(40) { engine.update(0.05f) }
        // Forty more steps would travel about 700 px, but x stops at 800 - margin.
        assertEquals(800f - engine.margin, player.x)

        touch { up() }
        assertEquals(0f, player.vx)
        assertEquals(0f, player.vy)
    }

    @Test
    fun rightStickAimsAndFiresPastATenthOfItsRange() {
        // 90 px below centre aims at PI / 2, because screen y points down, and fires; the bullet
        // leaves along that angle.
        touch { down(rightStick + Offset(0f, 90f)) }
        assertEquals((PI / 2).toFloat(), player.targetAngle, 1e-5f)
        assertTrue(player.isShooting)
        engine.update(0.01f)
        val bullet = engine.bullets.single()
        assertEquals((PI / 2).toFloat(), atan2(bullet.vy, bullet.vx), 1e-5f)

        // 8 px is under 9 px, a tenth of the 90 px range, so the aim turns but firing stops; 10 px
        // is over it.
        touch { moveTo(rightStick + Offset(-8f, 0f)) }
        assertEquals(PI.toFloat(), player.targetAngle, 1e-5f)
        assertFalse(player.isShooting)
        touch { moveTo(rightStick + Offset(0f, -10f)) }
        assertTrue(player.isShooting)

        touch { up() }
        // Lifting stops the firing but keeps the last aim, -PI / 2.
        assertFalse(player.isShooting)
        assertEquals((-PI / 2).toFloat(), player.targetAngle, 1e-5f)
    }
}
