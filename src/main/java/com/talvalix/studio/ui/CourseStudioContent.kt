/*
 * Builds the course studio screen as one padded, scrollable LazyColumn whose items are, in order:
 * an optional banner, the upload, lessons, add-module and announcement sections, the course id
 * label, a refresh button and a bottom spacer. The caller's coroutine scope and the shared banner
 * and reload states are passed to the sections, and the refresh button launches reloadCourse on
 * that scope.
 */
package com.talvalix.studio.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvalix.core.di.Graph
import com.talvalix.core.model.StudioView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CourseStudioContent(
    studio: StudioView,
    scope: CoroutineScope,
    context: Context,
    graph: Graph,
    courseId: String,
    banner: MutableState<String?>,
    reload: MutableState<Int>,
) {
    // The list lambda is rebuilt only when one of these five keys changes, and banner and reload
    // are left out. The lambda holds the state objects, so it reads banner.value each time the
    // list content runs.
    val content: LazyListScope.() -> Unit = remember(studio, scope, context, graph, courseId) {
        {
            // A null banner adds no item, so every later item moves up one place.
            banner.value?.let { text ->
                item { bannerCard(text) }
            }
            item {
                uploadSection(studio, scope, context, graph, courseId, banner, reload)
            }
            item {
                lessonsSection(studio, scope, graph, reload)
            }
            item {
                addModuleSection(studio, scope, graph, courseId, banner, reload)
            }
            item {
                announcementSection(scope, graph, courseId, banner)
            }
            item {
                courseIdLabel(courseId)
            }
            item {
                // Remembering the handler gives the button the same click lambda across
                // recompositions until the scope, graph or course id changes.
                val refresh: () -> Unit = remember(scope, graph, courseId) {
                    {
                        // The reload runs in a coroutine, so the click returns at once.
                        scope.launch { reloadCourse(graph, courseId, banner, reload) }
                    }
                }
                OutlinedButton(
                    onClick = refresh,
                    modifier = Modifier.fillMaxWidth(),
                    content = refreshLabel,
                )
            }
            item(content = bottomSpacer)
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}
