/*
 * Creates a module holding one topic through the trainer service, then shows the result in a
 * banner and bumps a reload counter.
 */
package com.talvalix.studio.ui

import androidx.compose.runtime.MutableState

import com.talvalix.core.di.Graph
import com.talvalix.core.model.CreateModuleRequest
import com.talvalix.core.model.ModuleTopicInput
import com.talvalix.core.net.ApiResult

internal suspend fun addModule(
    graph: Graph,
    courseId: String,
    moduleTitle: String,
    seq: Int,
    topicTitle: String,
    minutes: Int,
    bannerState: MutableState<String?>,
    reloadState: MutableState<Int>,
) {
    // The topic list always has a single entry, placed at position 1.
    val r = graph.trainer.createModule(
        courseId,
        CreateModuleRequest(
            moduleTitle,
            seq,
            listOf(ModuleTopicInput(topicTitle, 1, minutes)),
        ),
    )
    bannerState.value = when (r) {
        is ApiResult.Ok -> "Module added."
        is ApiResult.Err -> r.message
    }
    // Runs after either outcome, so a failed create still triggers a reload.
    reloadState.value = reloadState.value + 1
}
