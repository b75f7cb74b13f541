/*
 * Bundles a finished run's score, max combo and wave.
 */
package com.bridelor.game

data class GameOverData(
    val score: Int = 0,
    val maxCombo: Int = 0,
    val wave: Int = 1,
)
