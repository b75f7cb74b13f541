/*
 * Hosts a Compose app that switches between the menu, game and game-over screens, using state
 * remembered inside BrideLorApp. When a game ends, it reports score, max combo and wave, and the
 * callback updates the high score, stores the result and shows the game-over screen. Starting or
 * restarting bumps gameKey before showing the game.
 */
package com.bridelor.game

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.bridelor.game.ui.GameOverScreen
import com.bridelor.game.ui.GameScreen
import com.bridelor.game.ui.MainMenuScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BrideLorApp() }
    }
}

@Composable
fun BrideLorApp() {
    // Starts on the menu, and any screen change is just an assignment here, which recomposes the
    // when below.
    var currentScreen by remember { mutableStateOf(Screen.MENU) }
    var highScore by remember { mutableIntStateOf(0) }
    var gameOverData by remember { mutableStateOf(GameOverData()) }
    // Recomputed at every game over and cleared when returning to the menu.
    var isNewHighScore by remember { mutableStateOf(false) }
    // Bumped by onStartGame and onRestart before switching to GAME, so each run gets a fresh key.
    var gameKey by remember { mutableIntStateOf(0) }

    when (currentScreen) {
        Screen.MENU -> MainMenuScreen(
            highScore = highScore,
            onStartGame = {
                gameKey++
                currentScreen = Screen.GAME
            },
        )
        Screen.GAME -> {
            // A new key per game discards the previous game's state
            key(gameKey) {
                GameScreen(
                    onGameOver = { score, maxCombo, wave ->
                        if (score > highScore) {
                            highScore = score
                            isNewHighScore = true
                        } else {
                            isNewHighScore = false
                        }
                        gameOverData = GameOverData(score = score, maxCombo = maxCombo, wave = wave)
                        currentScreen = Screen.GAME_OVER
                    },
                )
            }
        }
        Screen.GAME_OVER -> GameOverScreen(
            score = gameOverData.score,
            maxCombo = gameOverData.maxCombo,
            wave = gameOverData.wave,
            highScore = highScore,
            isNewHighScore = isNewHighScore,
            onRestart = {
                gameKey++
                currentScreen = Screen.GAME
            },
            onMainMenu = {
                isNewHighScore = false
                currentScreen = Screen.MENU
            },
        )
    }
}
