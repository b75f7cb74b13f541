/*
 * Draws the end-of-run screen as a dark full-screen column: a two-line failure heading, four stat
 * rows, an optional pulsing high-score banner, then Retry and Menu buttons. The caller passes in
 * every value and both callbacks, and the screen holds no game state of its own. Its only local
 * state is an endless animation that sets the banner's alpha. Stat rows and buttons share a fixed
 * 220 dp width, so the labels, values and buttons line up in one centred block.
 */
package com.bridelor.game.ui

import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The banner depends only on isNewHighScore, not on comparing score with highScore, so the caller
 * decides when it shows. Each button calls its callback once per tap and does not change the
 * screen itself.
 */
@Composable
fun GameOverScreen(
    score: Int, maxCombo: Int, wave: Int,
    highScore: Int, isNewHighScore: Boolean,
    onRestart: () -> Unit, onMainMenu: () -> Unit
) {
    // The transition runs while this screen is composed, even when no banner is shown.
    val infiniteTransition = rememberInfiniteTransition(label = "go")
    // Alpha goes from 0.4 to 1 in 600 ms, then back the same way, so one full pulse takes 1200 ms.
    val pulseAlpha by infiniteTransition.animateFloat(0.4f, 1f,
        infiniteRepeatable(tween(600, easing = EaseInOutCubic), RepeatMode.Reverse), label = "pulse")

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0F)), contentAlignment = Alignment.TopStart) {
        // The scroll keeps the buttons reachable when the content is taller than the screen. The
        // horizontal padding comes after the scroll in the chain, so it insets the scrolled
        // content.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(16.dp))
            Text("SYSTEM", color = Color(1f, 0.15f, 0.25f), fontSize = 36.sp,
                fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 10.sp)
            Text("FAILURE", color = Color.White.copy(alpha = 0.5f), fontSize = 24.sp,
                fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 8.sp)
            Spacer(Modifier.height(20.dp))
            // Each value is turned into text with no formatting, so a score of 12000 shows as
            // "12000".
            GameOverStat("SCORE", "$score", Color(0f, 0.9f, 1f))
            GameOverStat("VAGUE", "$wave", Color(1f, 0.5f, 0f))
            // The combo gets an "x" in front, so a maxCombo of 7 shows as "x7".
            GameOverStat("COMBO", "x$maxCombo", Color(1f, 0.3f, 0.5f))
            GameOverStat("RECORD", "$highScore", Color(1f, 0.5f, 0f))
            if (isNewHighScore) {
                Spacer(Modifier.height(8.dp))
                // The pulsing alpha is applied on top of a fixed gold colour, so only the opacity
                // changes.
                Text("★ NEW HIGH SCORE ★", color = Color(1f, 0.8f, 0f).copy(alpha = pulseAlpha),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            // The clip comes before the background and the click so both stay inside the rounded
            // corners. The click comes before the padding, so the padded area can be tapped too.
            Box(modifier = Modifier.width(220.dp).clip(RoundedCornerShape(6.dp))
                .background(Color(1f, 0.2f, 0.4f).copy(alpha = 0.25f))
                .clickable { onRestart() }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                Text("↻  RETRY", color = Color(1f, 0.35f, 0.55f), fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The secondary button uses the same layout but a fainter background and 10 dp of
            // padding, making it less prominent than Retry.
            Box(modifier = Modifier.width(220.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .clickable { onMainMenu() }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                Text("MENU", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Each row puts the label on the left edge and the value on the right edge of the 220 dp width.
 */
@Composable
private fun GameOverStat(label: String, value: String, color: Color) {
    Row(modifier = Modifier.width(220.dp).padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = Color.White.copy(alpha = 0.35f), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
