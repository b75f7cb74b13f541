/*
 * Draws two on-screen virtual joysticks and turns multitouch input on them into Player state: the
 * left stick sets velocity, the right stick sets aim and shooting. One pointer loop in
 * TwinStickControls assigns each finger to at most one stick by pointer id, passes the finger
 * position to computeStick, and writes the result both into the player and into remembered knob
 * offsets. Those offsets are Compose state, so changing them redraws the Canvas, which paints both
 * sticks through drawStick. Player fields are assigned directly from the input loop, not through
 * Compose state.
 */
package com.bridelor.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import com.bridelor.game.game.entities.Player
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun TwinStickControls(
    player: Player,
    screenWidth: Float,
    screenHeight: Float
) {
    // Layout values share units with pointer positions and canvas coordinates, so the left base
    // spans x 50 to 230 and both sticks sit 160 units above the bottom edge.
    val stickRadius = 90f
    val knobRadius  = 38f
    val stickY      = screenHeight - 160f

    val leftCenter  = Offset(140f, stickY)
    val rightCenter = Offset(screenWidth - 140f, stickY)

    // Track which pointer IDs are claimed by which stick
    var leftPtrId  by remember { mutableLongStateOf(-1L) }
    var rightPtrId by remember { mutableLongStateOf(-1L) }
    // Knob offsets are relative to each stick centre; Offset.Zero draws the knob centred on its
    // base.
    var leftKnob   by remember { mutableStateOf(Offset.Zero) }
    var rightKnob  by remember { mutableStateOf(Offset.Zero) }

    val cyan = Color(0f, 0.8f, 1f)
    val red  = Color(1f, 0.2f, 0.4f)

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Runs for the life of the gesture scope; one event can carry several changes, one
                // per active finger, and each is routed on its own.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()

                        for (change in event.changes) {
                            val id  = change.id.value
                            val pos = change.position

                            // Lifts are handled before the consumed check, so a lifted finger
                            // always frees its stick even if something else consumed the change; a
                            // lift from an unclaimed finger is only consumed.
                            if (!change.pressed) {
                                // Finger lifted — release whichever stick it owned
                                if (id == leftPtrId) {
                                    leftPtrId = -1L
                                    leftKnob  = Offset.Zero
                                    // Only velocity is reset here; aim and targetAngle are
                                    // untouched by the left stick.
                                    player.vx = 0f; player.vy = 0f
                                }
                                if (id == rightPtrId) {
                                    rightPtrId  = -1L
                                    rightKnob   = Offset.Zero
                                    // Aim direction and targetAngle keep their last values after
                                    // release; only firing stops.
                                    player.isShooting = false
                                }
                                change.consume()
                            } else if (!change.isConsumed) {
                                // Finger is down — update its stick, or claim a free one
                                if (id == leftPtrId) {
                                    // Update left stick
                                    val (kx, ky, power, angle) = computeStick(pos, leftCenter, stickRadius)
                                    leftKnob  = Offset(kx, ky)
                                    // Speed scales linearly with power: a knob at half the radius
                                    // moves at half moveSpeed in the finger's direction.
                                    player.vx = cos(angle) * player.moveSpeed * power
                                    player.vy = sin(angle) * player.moveSpeed * power
                                    change.consume()
                                } else if (id == rightPtrId) {
                                    // Update right stick
                                    val (kx, ky, power, angle) = computeStick(pos, rightCenter, stickRadius)
                                    rightKnob = Offset(kx, ky)
                                    player.targetAngle = angle
                                    player.aimX = cos(angle); player.aimY = sin(angle)
                                    // Firing needs power above 0.1, i.e. the finger more than 9
                                    // units from the centre with the 90 radius, so a resting thumb
                                    // can aim without shooting.
                                    player.isShooting = power > 0.1f
                                    change.consume()
                                } else {
                                    // New pointer — claim whichever stick it's closer to & free
                                    val distL = (pos - leftCenter).getDistance()
                                    val distR = (pos - rightCenter).getDistance()
                                    // With both sticks free the nearer centre wins and a tie goes
                                    // to the left; with one free the finger takes it wherever it
                                    // landed; with both taken the finger is neither tracked nor
                                    // consumed.
                                    when {
                                        leftPtrId == -1L && rightPtrId == -1L -> {
                                            // Both free — pick closest
                                            if (distL <= distR) {
                                                leftPtrId = id
                                                val (kx, ky, power, angle) = computeStick(pos, leftCenter, stickRadius)
                                                leftKnob  = Offset(kx, ky)
                                                player.vx = cos(angle) * player.moveSpeed * power
                                                player.vy = sin(angle) * player.moveSpeed * power
                                            } else {
                                                rightPtrId = id
                                                val (kx, ky, power, angle) = computeStick(pos, rightCenter, stickRadius)
                                                rightKnob  = Offset(kx, ky)
                                                player.targetAngle = angle
                                                player.aimX = cos(angle); player.aimY = sin(angle)
                                                player.isShooting = power > 0.1f
                                            }
                                            change.consume()
                                        }
                                        leftPtrId == -1L -> {
                                            leftPtrId = id
                                            val (kx, ky, power, angle) = computeStick(pos, leftCenter, stickRadius)
                                            leftKnob  = Offset(kx, ky)
                                            player.vx = cos(angle) * player.moveSpeed * power
                                            player.vy = sin(angle) * player.moveSpeed * power
                                            change.consume()
                                        }
                                        rightPtrId == -1L -> {
                                            rightPtrId = id
                                            val (kx, ky, power, angle) = computeStick(pos, rightCenter, stickRadius)
                                            rightKnob  = Offset(kx, ky)
                                            player.targetAngle = angle
                                            player.aimX = cos(angle); player.aimY = sin(angle)
                                            player.isShooting = power > 0.1f
                                            change.consume()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    ) {
        // Left is drawn first, so where the two overlap the right stick paints over it.
        drawStick(leftCenter,  leftKnob,  stickRadius, knobRadius, cyan)
        drawStick(rightCenter, rightKnob, stickRadius, knobRadius, red)
    }
}

// Knob offset clamped to the stick radius, power in [0,1] and the finger angle
private fun computeStick(fingerPos: Offset, stickCenter: Offset, stickRadius: Float): StickResult {
    // Example: a finger at (+30, +40) from the centre gives dist 50, knob (30, 40), power 50/90 ≈
    // 0.56 and angle ≈ 0.93 rad; at (+180, 0) dist 180 is clamped to 90, giving knob (90, 0),
    // power 1 and angle 0.
    val dx   = fingerPos.x - stickCenter.x
    val dy   = fingerPos.y - stickCenter.y
    val dist = sqrt(dx * dx + dy * dy)
    val clamped = dist.coerceAtMost(stickRadius)
    // Within 0.01 of the centre the knob stays centred instead of dividing by a near-zero
    // distance; power there is at most about 0.0001, so movement is negligible.
    val kx = if (dist > 0.01f) dx / dist * clamped else 0f
    val ky = if (dist > 0.01f) dy / dist * clamped else 0f
    // Callers rely on this [0,1] range both to scale moveSpeed and for the 0.1 firing threshold.
    val power = (clamped / stickRadius).coerceIn(0f, 1f)
    // Radians from the positive x axis; canvas y grows downward, so positive angles point down the
    // screen, and callers feed the angle straight into cos and sin.
    val angle = atan2(dy, dx)
    return StickResult(kx, ky, power, angle)
}

private fun DrawScope.drawStick(
    center: Offset, knobOffset: Offset,
    stickRadius: Float, knobRadius: Float,
    color: Color
) {
    // Layers back to front: faint base disc, ring outline, an additive glow 1.8 times the knob
    // radius, the knob outline and a small white centre dot; BlendMode.Plus adds colour to
    // whatever lies beneath, brightening it.
    drawCircle(color.copy(alpha = 0.08f), stickRadius, center)
    drawCircle(color.copy(alpha = 0.20f), stickRadius, center, style = Stroke(1.5f))
    // knobOffset is relative, so it is added to the stick centre to place the knob.
    val kc = Offset(center.x + knobOffset.x, center.y + knobOffset.y)
    drawCircle(color.copy(alpha = 0.35f), knobRadius * 1.8f, kc, blendMode = BlendMode.Plus)
    drawCircle(color.copy(alpha = 0.70f), knobRadius,        kc, style = Stroke(2.5f))
    drawCircle(Color.White.copy(alpha = 0.5f), 6f, kc, blendMode = BlendMode.Plus)
}
