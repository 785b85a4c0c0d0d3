/*
 * Shows the trainer questions that still lack an answer as a spaced, scrollable column, or an
 * empty-state message when there are none; the drafts map, scope, graph and reload state pass
 * unchanged to each row.
 */
package com.talvalix.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvalix.core.di.Graph
import com.talvalix.core.model.TrainerQuestion
import com.talvalix.core.ui.EmptyState

import kotlinx.coroutines.CoroutineScope

/** Open questions only; answered ones appear on the lesson player. */
@Composable
private fun QaQuestionList(
    questions: List<TrainerQuestion>,
    scope: CoroutineScope,
    graph: Graph,
    drafts: SnapshotStateMap<String, String>,
    reload: MutableState<Int>,
) {
    // A whitespace-only answer counts as unanswered, so such a question stays in the list.
    val open = questions.filter { it.answer.isNullOrBlank() }
    if (open.isEmpty()) {
        EmptyState("No open questions. Answered questions appear on the lesson player.")
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying rows by id keeps each row's state with its question as the filtered list changes;
        // duplicate ids make LazyColumn throw.
        items(open, key = { it.id }) { q -> QaQuestionItem(q, drafts, scope, graph, reload) }
    }
}
