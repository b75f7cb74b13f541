/*
 * Draws the game's start menu: a black full-screen box with an animated canvas backdrop, and over
 * it a centered column holding the title, a play button, an optional high score and control hints.
 * Two time sources drive the motion. An infinite transition pulses the play label's alpha, and a
 * frame-clock state feeds the canvas so its glow circles drift. Tapping the button calls the
 * caller's onStartGame, and highScore is only displayed, never changed.
 */
package com.bridelor.game.ui

import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun MainMenuScreen(
    highScore: Int = 0,
    onStartGame: () -> Unit
) {
    // The transition runs while this composable stays in composition and starts again from its
    // initial values when it re-enters.
    val infiniteTransition = rememberInfiniteTransition(label = "menu")
    // Fades from 0.5 to 1.0 over 1500 ms and back again because of RepeatMode.Reverse, so one full
    // pulse takes 3000 ms.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )
    // Frame time in ms, updated on every frame, so the Canvas that reads it is drawn again.
    val frameMillis by produceState(0L) {
        // Each call suspends until the next frame and passes that frame's time in milliseconds.
        // The loop ends when produceState cancels its coroutine as the screen leaves composition,
        // and until the first frame arrives the canvas draws with time 0.
        while (true) withInfiniteAnimationFrameMillis { value = it }
    }

    // Children are drawn in order, so the Canvas lies behind the Column of text and button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Animated background grid
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Time in seconds, used as radians for sin and cos.
            val time = frameMillis / 1000f
            // Spacing is in pixels, not dp, so on a 1080 px wide canvas vertical lines fall at x =
            // 0, 50, …, 1050, which makes 22 lines.
            val gridSize = 50f

            // Horizontal lines
            var y = 0f
            // The strict comparison means no line is drawn exactly on the bottom edge.
            while (y < size.height) {
                drawLine(
                    color = Color(0f, 0.8f, 1f).copy(alpha = 0.03f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 0.5f
                )
                y += gridSize
            }

            // Vertical lines
            var x = 0f
            while (x < size.width) {
                drawLine(
                    color = Color(0f, 0.8f, 1f).copy(alpha = 0.03f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 0.5f
                )
                x += gridSize
            }

            // Floating glow circles
            for (i in 0 until 3) {
                // Bases at 30%, 50% and 70% of the width, each swaying by up to 5% with a phase
                // shifted by i. At time 0 and i = 1, sin(1) ≈ 0.841 gives 0.5 + 0.042 = 0.542 of
                // the width.
                val px = size.width * (0.3f + i * 0.2f + sin(time * 0.5f + i) * 0.05f)
                // The vertical centre moves between 30% and 50% of the height.
                val py = size.height * (0.4f + cos(time * 0.4f + i) * 0.1f)
                // Radius swings between 150 and 250 px, and the 0.02 alpha keeps overlapping
                // circles faint.
                drawCircle(
                    color = Color(0f, 0.8f, 1f).copy(alpha = 0.02f),
                    radius = 200f + sin(i + time) * 50f,
                    center = Offset(px, py)
                )
            }
        }

        // After the 32 dp padding, the children are centered both ways in what space remains.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Title
            Text(
                text = "N E O N",
                color = Color(0f, 0.9f, 1f),
                fontSize = 56.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 12.sp
            )
            // The title is split into two Text calls so each word gets its own colour.
            Text(
                text = "R I F T",
                color = Color(1f, 0.3f, 0.5f),
                fontSize = 56.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 12.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "// TWIN-STICK CYBERPUNK SHOOTER //",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.height(48.dp))

            // Start button with glow
            Button(
                onClick = onStartGame,
                modifier = Modifier
                    .width(220.dp)
                    .height(52.dp),
                enabled = true,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0f, 0.7f, 1f).copy(alpha = 0.15f)
                )
            ) {
                // Reading glowAlpha here means only this label changes as the pulse runs.
                Text(
                    text = "▶  PLAY",
                    color = Color(0f, 0.9f, 1f).copy(alpha = glowAlpha),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 6.sp
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // High score
            if (highScore > 0) {
                // Hidden for the default 0 and for any negative score, while the spacers around it
                // stay, so the layout gap remains.
                Text(
                    text = "HIGH SCORE: $highScore",
                    color = Color(1f, 0.6f, 0f).copy(alpha = 0.7f),
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Controls hint
            Text(
                text = "● MOVE  —  LEFT STICK",
                color = Color(0f, 0.8f, 1f).copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
            // The hint colours match the two title words: cyan for moving, pink for aiming and
            // firing.
            Text(
                text = "● AIM / FIRE  —  RIGHT STICK",
                color = Color(1f, 0.3f, 0.5f).copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
