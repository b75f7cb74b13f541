/*
 * Drives the whole app on MainActivity under Robolectric using Compose test finders. It clicks
 * menu buttons, hands the game's SurfaceView its surface by hand, moves the activity through its
 * lifecycle, and reads the HUD back as one flat list of texts. enemiesShown, gameOverShown and
 * statValue all parse that list from texts(). The game thread runs on real time while Compose runs
 * on a test clock, so the tests either poll with waitFor or use passTime, which moves both. Each
 * test clicks PLAY before createSurface, and the render thread is expected only after that call.
 */
package com.bridelor.game

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSurfaceView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The app as a user meets it: MainActivity launched by Robolectric. The tests do only the
 * device's part: touches, creating the game surface, pausing and resuming the activity.
 */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * Launches MainActivity before each test and supplies both the node finders and the
     * activityRule.scenario used for lifecycle moves.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun menuShowsTitleAndPlayStartsAGame() {
        compose.onNodeWithText("N E O N").assertExists()
        compose.onNodeWithText("● MOVE  —  LEFT STICK").assertExists()
        // A fresh launch shows no high-score line; the last test expects one on the menu only
        // after a finished game.
        compose.onAllNodesWithText("HIGH SCORE", substring = true).assertCountEquals(0)

        compose.onNodeWithText("▶  PLAY").performClick()

        compose.onNodeWithText("VAGUE 1").assertExists()
        compose.onAllNodesWithText("▶  PLAY").assertCountEquals(0)
    }

    @Test
    fun hudFollowsTheRunningGame() {
        compose.onNodeWithText("▶  PLAY").performClick()
        // Before the surface exists, the HUD shows a count of zero.
        compose.onNodeWithText("0 ennemis").assertExists()
        createSurface()
        waitFor { enemiesShown() > 0 }
    }

    @Test
    fun loopRunsOnceTheSurfaceExistsAndStopsWhenTheScreenIsLeft() {
        compose.onNodeWithText("▶  PLAY").performClick()
        // passTime also advances the test clock, so the HUD poll would have caught any spawn;
        // after a second with no surface, there must still be no thread and no enemies.
        passTime(1000)
        assertFalse(renderThreadRunning())
        assertEquals(0, enemiesShown())

        createSurface()
        assertTrue(renderThreadRunning())
        waitFor { enemiesShown() > 0 }

        // With no touches, the chasers end the game on their own, and the render thread must then
        // exit.
        waitFor { gameOverShown() }
        waitFor { !renderThreadRunning() }
    }

    @Test
    fun pauseFreezesTheGameAndResumeRestartsIt() {
        compose.onNodeWithText("▶  PLAY").performClick()
        createSurface()
        waitFor { enemiesShown() > 0 }

        // Going from RESUMED to STARTED pauses the activity without stopping it; the sleep lets
        // real time, which the game thread uses, pass while paused.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        Thread.sleep(4000)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        passTime(250)
        // Four more seconds of play would have spawned six enemies or ended the game.
        assertFalse(gameOverShown())
        // The bound allows for the enemy already shown plus one more spawn around the pause and
        // the 250 ms after it.
        assertTrue(enemiesShown() <= 2)
        // The count must grow again, which shows the loop came back after resume.
        waitFor { enemiesShown() > 2 }
    }

    @Test
    fun gameOverShowsTheResultsThenRetryAndMenu() {
        compose.onNodeWithText("▶  PLAY").performClick()
        createSurface()
        // A kill makes the score, and so the record compared below, larger than zero.
        circleAndFireBackUntilAKill()
        waitFor { gameOverShown() }
        val score = statValue("SCORE")
        assertTrue(score.toInt() > 0)
        // The first finished game sets the record to its own score and shows the banner.
        assertEquals(score, statValue("RECORD"))
        assertEquals("1", statValue("VAGUE"))
        compose.onNodeWithText("★ NEW HIGH SCORE ★").assertExists()

        compose.onNodeWithText("↻  RETRY").performClick()
        compose.onNodeWithText("VAGUE 1").assertExists()
        // After RETRY the HUD starts over at VAGUE 1 with a text of 0, the reset score.
        compose.onNodeWithText("0").assertExists()
        // The retried game needs the surface handed over again before it can run and end.
        createSurface()
        waitFor { gameOverShown() }
        assertEquals("0", statValue("SCORE"))
        assertEquals("x0", statValue("COMBO"))
        // This second game, left idle, scores 0, so the record keeps the first game's score.
        assertEquals(score, statValue("RECORD"))
        compose.onAllNodesWithText("★ NEW HIGH SCORE ★").assertCountEquals(0)

        compose.onNodeWithText("MENU").performClick()
        compose.onNodeWithText("HIGH SCORE: $score").assertExists()
        compose.onNodeWithText("▶  PLAY").assertExists()
    }

    /** The device's part: the game's SurfaceView gets its surface. */
    private fun createSurface() = compose.runOnIdle {
        // ShadowSurfaceView gives the view a FakeSurfaceHolder; toList walks a copy of its
        // callbacks while each gets surfaceCreated.
        val holder = findSurfaceView(compose.activity.window.decorView)!!.holder
            as ShadowSurfaceView.FakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /**
     * Depth-first over the view tree, returning the first SurfaceView or null; the !! in
     * createSurface then fails the test.
     */
    private fun findSurfaceView(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSurfaceView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Runs in a circle with the left stick while the right stick fires back at the chasers,
     * sweeping a little, until the HUD shows a score; then lifts both fingers.
     */
    private fun circleAndFireBackUntilAKill() {
        val size = compose.onRoot().fetchSemanticsNode().size
        val left = Offset(140f, size.height - 160f)
        val right = Offset(size.width - 140f, size.height - 160f)
        // at gives the point 90 px from center toward angle; angle PI/2 gives center + (0, 90),
        // straight down because screen y grows downward.
        fun at(center: Offset, angle: Double) =
            center + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * 90f
        compose.onRoot().performTouchInput {
            // Pointer 0 lands on the left stick and pointer 1 on the right, so the later moveTo
            // calls keep the same ids.
            down(0, left - Offset(40f, 0f))
            down(1, right + Offset(40f, 0f))
        }
        val start = System.nanoTime()
        waitFor {
            val t = (System.nanoTime() - start) / 1e9
            // At 90 px the left stick is at full range, 350 px/s as TwinStickControlsTest
            // measures. Turning the heading at 350 / 120 rad/s therefore runs the player round a
            // circle of radius 120 px.
            val heading = t * 350 / 120 + PI / 2
            compose.onRoot().performTouchInput {
                moveTo(0, at(left, heading))
                // Aims opposite the heading, back at what follows, with sin(t * 7) sweeping the
                // aim up to one radian either side.
                moveTo(1, at(right, heading + PI + sin(t * 7)))
            }
            // Stops once any text is a whole number from 1 upward, taken as the HUD score.
            compose.onAllNodes(SemanticsMatcher("a score above 0") { node ->
                node.config.getOrNull(SemanticsProperties.Text)
                    ?.any { it.text.matches(Regex("[1-9][0-9]*")) } == true
            }).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onRoot().performTouchInput { up(0); up(1) }
    }

    /**
     * Waits up to 15 000 ms for condition and fails the test if it never holds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    /** Real time passes for the game thread, and the test clock for the HUD's poll. */
    private fun passTime(millis: Long) {
        // Each round moves the test clock one 16 ms frame and sleeps 10 ms, so 1000 ms gives about
        // 100 rounds, or roughly 1.6 s of frames.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(16)
            Thread.sleep(10)
        }
    }

    /**
     * The first text that is exactly a number followed by " ennemis" gives the count; 0 if there
     * is none.
     */
    private fun enemiesShown(): Int = texts().firstNotNullOfOrNull { text ->
        Regex("(\\d+) ennemis").matchEntire(text)?.groupValues?.get(1)?.toInt()
    } ?: 0

    private fun gameOverShown() = texts().contains("↻  RETRY")

    /**
     * A stat's value is the text right after its label in texts().
     */
    private fun statValue(label: String): String = texts().let { it[it.indexOf(label) + 1] }

    /**
     * The unmerged tree keeps each text node separate, so a label and its value remain two
     * entries.
     */
    private fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("has text") {
        it.config.getOrNull(SemanticsProperties.Text) != null
    }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config[SemanticsProperties.Text].map { it.text }
    }

    /**
     * Looks for the live thread named GameRenderThread among all threads in the JVM.
     */
    private fun renderThreadRunning() =
        Thread.getAllStackTraces().keys.any { it.name == "GameRenderThread" && it.isAlive }
}
