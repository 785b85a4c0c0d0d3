package com.talvalix.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvalix.core.Ping

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Data<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

object Spacing {
    val s4 = 16.dp
}

/** Loading spinner, the error with Retry, or [content] with the data. */
@Composable
fun <T> StateContent(state: UiState<T>, onRetry: () -> Unit, modifier: Modifier = Modifier, content: @Composable (T) -> Unit) {
    Box(modifier.fillMaxSize()) {
        when (state) {
            is UiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is UiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = onRetry) { Text("Retry") }
            }
            is UiState.Data -> content(state.data)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TsTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
    )
}

@Composable
fun EmptyState(message: String) {
    Box(Modifier.fillMaxSize().padding(Spacing.s4), contentAlignment = Alignment.Center) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Settings of app [app]: which app and core module this is. */
@Composable
fun SettingsScreen(app: String, onBack: () -> Unit) {
    Scaffold(topBar = { TsTopBar("Settings", onBack) }) { pad ->
        Column(Modifier.padding(pad).padding(Spacing.s4), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("App: $app")
            Text("Core module: ${Ping.NAME}")
        }
    }
}
