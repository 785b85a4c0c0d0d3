package com.talvalix.studio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talvalix.core.di.LocalGraph
import com.talvalix.studio.ui.ApplyScreen
import com.talvalix.studio.ui.SignInScreen
import com.talvalix.studio.ui.StudioHome
import com.talvalix.studio.ui.WrongAudienceScreen

/** Sign-in while signed out; the studio for an instructor; a learner is told to sign out. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as StudioApp).graph
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    CompositionLocalProvider(LocalGraph provides graph) {
                        val user by graph.session.user.collectAsState()
                        var applying by rememberSaveable { mutableStateOf(false) }
                        val u = user
                        when {
                            u == null && applying -> ApplyScreen { applying = false }
                            u == null -> SignInScreen { applying = true }
                            u.role != "instructor" -> WrongAudienceScreen(u)
                            else -> StudioHome(u)
                        }
                    }
                }
            }
        }
    }
}
