package com.bridelor.game

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a user meets it: MainActivity, launched by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun menuShowsTitleAndPlayStartsAGame() {
        compose.onNodeWithText("N E O N").assertExists()
        compose.onNodeWithText("● MOVE  —  LEFT STICK").assertExists()
        compose.onAllNodesWithText("HIGH SCORE", substring = true).assertCountEquals(0)

        compose.onNodeWithText("▶  PLAY").performClick()

        compose.onNodeWithText("VAGUE 1").assertExists()
        compose.onAllNodesWithText("▶  PLAY").assertCountEquals(0)
    }
}
