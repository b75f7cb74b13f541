/*
 * Draws the in-game overlay from the current state of a GameEngine: a colour-coded health bar at
 * the top left, the score and any combo at the top centre, and the wave number with the remaining
 * enemy count at the top right. Each call to GameHUD reads the player's health, maximum health,
 * score and combo and the engine's wave fields directly, then builds the layout from them. The
 * function does no state handling of its own, so it shows whatever the engine holds when it is
 * composed.
 */
package com.bridelor.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bridelor.game.game.GameEngine

@Composable
fun GameHUD(
    engine: GameEngine,
    modifier: Modifier = Modifier
) {
    val hp = engine.player.health
    val hpMax = engine.player.maxHealth
    // Clamping keeps the bar width inside the track even when health drops below zero or rises
    // above the maximum; for example, 45 of 100 gives 0.45, and -5 of 100 gives 0.
    val hpPct = (hp / hpMax).coerceIn(0f, 1f)
    val neonCyan = Color(0f, 0.9f, 1f)
    // The comparisons are strict, so exactly 0.6 is amber and exactly 0.3 is red. For example,
    // 0.45 falls in the middle band and shows amber.
    val hpColor = when {
        hpPct > 0.6f -> neonCyan
        hpPct > 0.3f -> Color(1f, 0.7f, 0f)
        else -> Color(1f, 0.15f, 0.15f)
    }

    // The outer box fills the area it is given, so the three groups can be pinned to separate top
    // corners and the centre independently.
    Box(modifier = modifier.fillMaxSize()) {
        // Health bar — top left
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
        ) {
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .border(1.dp, neonCyan.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
            ) {
                // The fill takes the hpPct fraction of the 220 dp track, so 0.45 gives about 99
                // dp, drawn at 70 percent opacity in the chosen colour.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(hpPct)
                        .clip(RoundedCornerShape(4.dp))
                        .background(hpColor.copy(alpha = 0.7f))
                )
            }
        }

        // Score — top center
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "${engine.player.score}",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The combo line appears only from 2 upward, so a combo of 0 or 1 shows just the
            // score.
            if (engine.player.combo > 1) {
                Text(
                    text = "COMBO x${engine.player.combo}",
                    color = Color(1f, 0.6f, 0f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        // Wave — top right
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // The wave label and enemy count are shown in French and read straight from the engine
            // on each composition.
            Text(
                text = "VAGUE ${engine.waveNumber}",
                color = neonCyan.copy(alpha = 0.8f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "${engine.enemiesRemaining} ennemis",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
