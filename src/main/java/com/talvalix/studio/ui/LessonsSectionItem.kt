/*
 * Renders the studio's uploaded lessons as a card of rows, each showing title, topic and delivery
 * status, with a switch that marks the lesson as a preview. Flipping the switch launches a save in
 * the caller's scope and then bumps the shared reload counter, which is how the list picks up the
 * new state. The switch only reflects the value in the current studio data, so it changes position
 * after that reload.
 */
package com.talvalix.studio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvalix.core.di.Graph
import com.talvalix.core.model.StudioView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.LessonsSectionItem(
    studio: StudioView,
    scope: CoroutineScope,
    graph: Graph,
    reloadState: MutableState<Int>,
) {
    SectionCard("Lessons") {
        // An empty media list shows a placeholder text instead of any rows.
        if (studio.media.isEmpty())
            Text(
                "No lessons uploaded yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        else
            for (media in studio.media) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1.0f)) {
                        Text(
                            media.title,
                            fontWeight = FontWeight.Medium,
                        )
                        // A null topic title becomes an empty string, so the line then starts with
                        // the separator, such as " · " followed by the status.
                        Text(
                            (media.topicTitle ?: "") + " · " + media.deliveryStatus,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        "Preview",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Switch(
                        media.isPreview,
                        { checked ->
                            // Saves the preview flag, then triggers a reload of the studio data
                            scope.launch {
                                graph.trainer.setMediaPreview(media.id, checked)
                                // The value returned by the save call is not read, so this
                                // increment happens once the call returns, whatever its outcome.
                                reloadState.value = reloadState.value + 1
                            }
                        },
                    )
                }
                Divider()
            }
    }
}
