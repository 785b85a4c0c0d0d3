/*
 * Lists the five top-level tabs, each pairing a navigation route string with its visible label and
 * filled Material icon.
 */
package com.talvalix.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries follow declaration order, so values() yields Dashboard first and Account last.
 */
internal enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Dashboard("dashboard", "Home", Icons.Filled.Dashboard),
    Courses("courses", "Courses", Icons.Filled.VideoLibrary),
    Qa("qa", "Q&A", Icons.Filled.QuestionAnswer),
    Earnings("earnings", "Earnings", Icons.Filled.Payments),
    Account("account", "Account", Icons.Filled.AccountCircle),
}
