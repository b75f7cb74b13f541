package com.bridelor.game

/**
 * BrideLorApp renders exactly one screen for each value through its when.
 */
enum class Screen {
    MENU,
    GAME,
    GAME_OVER,
}
