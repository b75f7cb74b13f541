/*
 * Runs one game inside Compose, with an engine sized to the screen in pixels. The screen stacks a
 * SurfaceView drawn by GameRenderer, the HUD and twin-stick controls. A lifecycle observer pauses
 * and resumes the engine. A 200 ms poll loop refreshes the HUD, and once the engine reports game
 * over it stops the renderer and passes score, max combo and wave to onGameOver. The renderer only
 * exists after the AndroidView factory has run, so every stop call allows for null.
 */
package com.bridelor.game.ui

import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bridelor.game.game.GameEngine
import com.bridelor.game.game.GameRenderer
import kotlinx.coroutines.delay

@Composable
fun GameScreen(onGameOver: (score: Int, maxCombo: Int, wave: Int) -> Unit) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Example: screenWidthDp 400 at density 2.75 gives 1100 px.
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }

    // remember has no keys, so the engine is built and reset once, and later size changes do not
    // rebuild it.
    val engine = remember {
        GameEngine(screenWidthPx, screenHeightPx).also { it.reset() }
    }

    // Held in state because the AndroidView factory sets it after first composition, and the
    // effects read it only later.
    var renderer by remember { mutableStateOf<GameRenderer?>(null) }
    // Bumped by the poll loop below: GameHUD reads plain engine fields, which Compose does not
    // observe, so each bump rebuilds it from the running game.
    var hudTick by remember { mutableIntStateOf(0) }

    // Pause/resume game loop based on lifecycle
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> engine.isPaused = true
                Lifecycle.Event.ON_RESUME -> engine.isPaused = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Stopping the renderer here keeps the draw loop from outliving the screen when it leaves
        // composition early.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            renderer?.stop()
        }
    }

    // Report the results once the game is over
    LaunchedEffect(engine) {
        // The do-while bumps the HUD at least once before the first check, and onGameOver can come
        // up to about 200 ms after the game actually ends.
        do { delay(200); hudTick++ } while (!engine.isGameOver)
        renderer?.stop()
        // The effect is keyed on an engine that never changes, so results are reported once.
        onGameOver(engine.player.score, engine.player.maxCombo, engine.waveNumber)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                SurfaceView(ctx).also { sv ->
                    renderer = GameRenderer(engine, sv)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Changing the key also discards any state GameHUD remembers, on every tick.
        key(hudTick) { GameHUD(engine, Modifier.fillMaxSize()) }
        // The controls are outside the key, so they keep their state across HUD refreshes.
        TwinStickControls(engine.player, screenWidthPx, screenHeightPx)
    }
}
