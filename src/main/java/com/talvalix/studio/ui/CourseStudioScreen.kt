/*
 * Shows a trainer's studio for one course: it fetches a StudioView, then renders forms for
 * uploading a lesson video, adding a module with its first topic, and posting an announcement. The
 * screen owns three pieces of state: the load state, a reload counter and a banner message. The
 * section composables receive the counter and banner as MutableState objects, launch network calls
 * in the screen's coroutine scope, then write a result message into the banner and often bump the
 * counter. Bumping the counter restarts the fetch, so the studio redraws from fresh server data
 * after each action.
 */
package com.talvalix.studio.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvalix.core.di.Graph
import com.talvalix.core.di.LocalGraph
import com.talvalix.core.model.StudioTopic
import com.talvalix.core.model.StudioView
import com.talvalix.core.net.ApiResult
import com.talvalix.core.ui.StateContent
import com.talvalix.core.ui.TsTopBar
import com.talvalix.core.ui.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry point that loads the studio for courseId and passes the loaded StudioView, with the shared
 * states, to the content builder.
 */
@Composable
fun CourseStudioScreen(courseId: String, courseTitle: String, onBack: () -> Unit) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Starts as Loading, so the first frame shows the loading UI before any request finishes.
    var state by remember { mutableStateOf<UiState<StudioView>>(UiState.Loading) }
    // Used only as a trigger: its value means nothing, but each increment changes the
    // LaunchedEffect key and forces a new fetch.
    val reload = remember { mutableStateOf(0) }
    // Null means no message; sections overwrite it with the latest outcome text.
    val banner = remember { mutableStateOf<String?>(null) }

    // A change to courseId or the reload counter cancels any fetch in flight and starts a new one.
    LaunchedEffect(courseId, reload.value) {
        // Reset before each request, so an old Data or Error state is not kept while a refetch
        // runs.
        state = UiState.Loading
        state = when (val r = graph.trainer.studio(courseId)) {
            is ApiResult.Ok -> UiState.Data(r.data)
            is ApiResult.Err -> UiState.Error(r.message)
        }
    }

    // Retry just bumps the counter, which reuses the same LaunchedEffect path as every other
    // refresh.
    Scaffold(topBar = { TsTopBar(courseTitle, onBack) }) { pad ->
        StateContent(state, onRetry = { reload.value++ }, modifier = Modifier.padding(pad)) { studio ->
            CourseStudioContent(studio, scope, ctx, graph, courseId, banner, reload)
        }
    }
}

/** The rows of [CourseStudioContent]. */
@Composable
internal fun bannerCard(text: String) {
    // Dismiss hides this message; the next one shows again.
    var dismissed by remember(text) { mutableStateOf(false) }
    if (!dismissed) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the message take the leftover width, which keeps the Dismiss
                // button at the row's end.
                Text(text, modifier = Modifier.weight(1f))
                TextButton(onClick = { dismissed = true }) { Text("Dismiss") }
            }
        }
    }
}

@Composable
internal fun uploadSection(
    studio: StudioView, scope: CoroutineScope, ctx: Context, graph: Graph, courseId: String,
    bannerState: MutableState<String?>, reloadState: MutableState<Int>,
) {
    // Delegates to the screen's states, so these assignments update the banner and counter that
    // the screen reads.
    var banner by bannerState
    var reload by reloadState
    SectionCard("Upload a lesson video") {
        UploadBlock(
            topics = studio.syllabus.flatMap { it.topics },
            onUpload = { topicId, title, uri ->
                scope.launch {
                    // queryName yields null when the provider has no display-name column or no
                    // row, so this fallback covers that case.
                    val name = queryName(ctx, uri) ?: "lesson.mp4"
                    // This is -1 when the size is unknown, and that value is passed on unchanged
                    // to the upload.
                    val size = querySize(ctx, uri)
                    // Every upload outcome is matched to its own banner text; failure texts
                    // include the HTTP code that the outcome carries.
                    when (val up = LessonUpload.upload(
                        ctx, graph.video, graph.network, courseId, topicId, title, name, size, uri
                    )) {
                        is UploadOutcome.Ready ->
                            banner = "Lesson published — students can now watch it."
                        is UploadOutcome.FailedStall ->
                            banner = "Processing stalled while upgrading a worker (HTTP ${up.code}). Re-open the course and retry."
                        is UploadOutcome.FailedServer ->
                            banner = "Processing failed on the server (HTTP ${up.code}). Try a different encoding, or contact support."
                        is UploadOutcome.BadInput ->
                            banner = up.message
                        is UploadOutcome.Offline -> banner = UploadOutcome.Offline.MESSAGE
                    }
                    // Runs after every outcome, failures included, so the syllabus is always
                    // refetched once an upload attempt ends.
                    reload++
                }
            }
        )
    }
}

/**
 * Only delegates to LessonsSectionItem; the LazyItemScope receiver limits calls to lazy list
 * items.
 */
@Composable
internal fun LazyItemScope.lessonsSection(studio: StudioView, scope: CoroutineScope, graph: Graph, reload: MutableState<Int>) =
    LessonsSectionItem(studio, scope, graph, reload)

@Composable
internal fun addModuleSection(
    studio: StudioView, scope: CoroutineScope, graph: Graph, courseId: String,
    banner: MutableState<String?>, reload: MutableState<Int>,
) {
    SectionCard("Add a module + topic") {
        // The new module's position is one past the current count, so with 3 modules it is sent as
        // position 4.
        AddModuleBlock(existingModules = studio.syllabus.size, onAdd = { mTitle, tTitle, mins, position ->
            scope.launch {
                // addModule receives the banner and reload states so it can report its own outcome
                // and refresh.
                addModule(graph, courseId, mTitle, position, tTitle, mins, banner, reload)
            }
        })
    }
}

@Composable
internal fun announcementSection(scope: CoroutineScope, graph: Graph, courseId: String, bannerState: MutableState<String?>) {
    var banner by bannerState
    SectionCard("Actions") {
        AnnouncementBlock(onSend = { title, body, notify ->
            scope.launch {
                // The notify flag is passed on, which lets the server also email enrolled
                // learners.
                val r = graph.trainer.addAnnouncement(courseId, title, body, notify)
                // On success with notify set, the server's notified count goes in the text, e.g.
                // "Announcement posted · 12 email(s) sent". Any error gives the one generic
                // message.
                banner = if (r is ApiResult.Ok)
                    if (notify) "Announcement posted · ${r.data.notified} email(s) sent" else "Announcement posted"
                else "Couldn't post the announcement"
            }
        })
    }
}

@Composable
internal fun courseIdLabel(courseId: String) =
    Text("Course ID: $courseId", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Kept as a value so callers can pass it straight as a button's content slot.
 */
internal val refreshLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }

internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

/** Clears the banner and bumps [reload], which refetches the course. */
internal fun reloadCourse(graph: Graph, courseId: String, banner: MutableState<String?>, reload: MutableState<Int>) {
    // Cleared first, so the previous action's message is not shown over the refreshed data.
    banner.value = null
    reload.value++
}

@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
private fun UploadBlock(topics: List<StudioTopic>, onUpload: (topicId: String, title: String, uri: Uri) -> Unit) {
    var title by remember { mutableStateOf("") }
    // Defaults to the first topic's id, or null when there are no topics. The remember has no key,
    // so a later change to the topic list does not reset it.
    var selectedTopic by remember { mutableStateOf(topics.firstOrNull()?.id) }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var pickedName by remember { mutableStateOf("") }
    val ctx = LocalContext.current
    // GetContent passes null when the user cancels the picker, which clears both the URI and the
    // shown name.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickedUri = uri
        pickedName = uri?.let { queryName(ctx, it) } ?: ""
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (topics.isEmpty()) {
            Text("Add a syllabus topic first to attach a lesson.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            OutlinedTextField(title, { title = it }, label = { Text("Lesson title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                topics.forEach { t ->
                    FilterChip(selectedTopic == t.id, { selectedTopic = t.id }, { Text(t.title) })
                }
            }
            // The MIME filter limits the system picker to video files.
            OutlinedButton(onClick = { picker.launch("video/*") }) {
                Text(if (pickedName.isBlank()) "Choose video file" else pickedName)
            }
            // onClick checks the same three conditions as enabled, so onUpload only gets a URI, a
            // topic id and a non-blank trimmed title.
            Button(
                onClick = { pickedUri?.let { u -> selectedTopic?.let { if (title.isNotBlank()) onUpload(it, title.trim(), u) } } },
                modifier = Modifier.fillMaxWidth(),
                enabled = pickedUri != null && selectedTopic != null && title.isNotBlank()
            ) { Text("Upload & process") }
        }
    }
}

@Composable
private fun AddModuleBlock(existingModules: Int, onAdd: (moduleTitle: String, topicTitle: String, minutes: Int, position: Int) -> Unit) {
    var modTitle by remember { mutableStateOf("") }
    var topicTitle by remember { mutableStateOf("") }
    var minutes by remember { mutableStateOf("10") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(modTitle, { modTitle = it }, label = { Text("Module title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(topicTitle, { topicTitle = it }, label = { Text("First topic title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // Non-digits are stripped as the user types. An empty field, or a number too large for
        // Int, becomes 0 at submit.
        OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit) }, label = { Text("Est. minutes") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Button(
            onClick = { onAdd(modTitle.trim(), topicTitle.trim(), minutes.toIntOrNull() ?: 0, existingModules + 1) },
            modifier = Modifier.fillMaxWidth(),
            enabled = modTitle.length >= 2 && topicTitle.length >= 2
        ) { Text("Add module") }
    }
}

@Composable
private fun AnnouncementBlock(onSend: (title: String, body: String, notifyEnrolled: Boolean) -> Unit) {
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var notify by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // Not single-line, so the message can span lines within the fixed 100dp height.
        OutlinedTextField(body, { body = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth().height(100.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(notify, { notify = it })
            Spacer(Modifier.width(8.dp))
            Text("Also email enrolled learners")
        }
        Button(
            onClick = { onSend(title.trim(), body.trim(), notify) },
            modifier = Modifier.fillMaxWidth(),
            enabled = title.length >= 2 && body.length >= 2
        ) { Text("Post announcement") }
    }
}

/**
 * Queries every column, and `use` closes the cursor. The name comes from the first row's
 * DISPLAY_NAME; a missing column or no row gives null, and a null cursor gives "lesson.mp4".
 */
private fun queryName(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
    } ?: "lesson.mp4"

/**
 * Reads SIZE from the first row the same way, returning -1 when the cursor, column or row is
 * missing.
 */
private fun querySize(ctx: Context, uri: Uri): Long =
    ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(OpenableColumns.SIZE)
        if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else -1L
    } ?: -1L
