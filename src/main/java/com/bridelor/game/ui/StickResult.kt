package com.bridelor.game.ui

// ─── Stick result holder ───
data class StickResult(
    val offsetX: Float,
    val offsetY: Float,
    val power: Float,
    val angle: Float
)
