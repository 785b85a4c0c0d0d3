/*
 * Wraps the shared settings screen as a callable navigation destination for the studio section.
 */
package com.talvalix.studio.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talvalix.core.ui.SettingsScreen

class StudioHomeSettingsEntry(private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the lambda passed second is invoked, it pops the top entry off the navigation back
        // stack.
        SettingsScreen("studio", { navController.popBackStack() })
    }
}
