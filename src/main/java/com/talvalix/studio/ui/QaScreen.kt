/*
 * Shows a list of trainer questions and lets the user draft and submit an answer to each one. The
 * questions are fetched inside a LaunchedEffect keyed on a reload counter. Incrementing that
 * counter, from retry or after a successful submit, cancels the effect and starts it again. Drafts
 * are kept in a snapshot map keyed by question id, so they survive refetches and recomposition.
 */
package com.talvalix.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.talvalix.core.di.LocalGraph
import com.talvalix.core.model.TrainerQuestion
import com.talvalix.core.net.ApiResult
import com.talvalix.core.ui.EmptyState
import com.talvalix.core.ui.Spacing
import com.talvalix.core.ui.StateContent
import com.talvalix.core.ui.UiState

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QaScreen() {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    // Starts at Loading; StateContent picks the loading, data or error rendering from this value.
    var state by remember { mutableStateOf<UiState<List<TrainerQuestion>>>(UiState.Loading) }
    // Bumping `reload` relaunches the fetch.
    var reload by remember { mutableStateOf(0) }
    // Answer drafts keyed by question id.
    val drafts = remember { mutableStateMapOf<String, String>() }

    LaunchedEffect(reload) {
        // Resetting first makes a retry or refetch replace the old list or error with the loading
        // state until the new result arrives.
        state = UiState.Loading
        state = when (val r = graph.trainer.qa()) {
            is ApiResult.Ok -> UiState.Data(r.data)
            is ApiResult.Err -> UiState.Error(r.message)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Questions") }) }) { padding ->
        StateContent(state, onRetry = { reload++ }, modifier = Modifier.padding(padding)) { qs ->
            // Unanswered questions first.
            val sorted = qs.sortedBy { it.isAnswered }
            if (sorted.isEmpty()) {
                EmptyState(message = "No questions pending. Student doubts will appear here as QA cards.")
                // Returns only from the content lambda, so no LazyColumn is composed for an empty
                // list.
                return@StateContent
            }
            LazyColumn(
                contentPadding = PaddingValues(Spacing.s4),
                verticalArrangement = Arrangement.spacedBy(Spacing.s4),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying by id keeps each item's composition attached to its question when the
                // order changes after a refetch.
                items(sorted, key = { it.id }) { q ->
                    QaCard(
                        question = q,
                        draft = drafts[q.id] ?: "",
                        onDraftChange = { drafts[q.id] = it },
                        onSubmit = {
                            val answer = drafts[q.id]?.trim().orEmpty()
                            if (answer.length >= 2) {
                                // The scope is tied to this composition, so leaving the screen
                                // cancels an in-flight submit; a draft like " a " trims to "a" and
                                // is never sent.
                                scope.launch {
                                    val r = graph.trainer.answer(q.id, answer)
                                    // On Err the draft stays in the map, so the user can submit it
                                    // again.
                                    if (r is ApiResult.Ok) {
                                        drafts.remove(q.id)
                                        reload++  // refetch after a successful answer
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
