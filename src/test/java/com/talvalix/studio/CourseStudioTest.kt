/*
 * Exercises the course studio: choosing and uploading a lesson video, upload failures,
 * announcements, adding modules, the preview switch and refresh. A fake content provider plus a
 * registered input stream stand in for a picked document, so the app can read its name, size and
 * bytes. The stub judges the uploaded bytes by "ftyp" at offset 4 and sets the final status on a
 * background thread 200 ms later, so checks on the result have to wait.
 */
package com.talvalix.studio

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.talvalix.core.model.CreateModuleRequest
import com.talvalix.core.model.ModuleTopicInput
import com.talvalix.studio.ui.LessonUpload
import com.talvalix.studio.ui.UploadOutcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** A picked file: its name and size, as a document provider answers them. */
class Videos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers every query with one row, ignoring projection and selection. The display name is the
     * URI's last segment and the size is a fixed 12, matching the bytes registered in video().
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, 12)) }
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * Read-only: insert, delete and update change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CourseStudioTest : AppTest() {
    private fun video(name: String, head: String): Uri {
        Robolectric.setupContentProvider(Videos::class.java, "videos")
        return Uri.parse("content://videos/$name").also {
            // The head is padded with dashes and cut to exactly 12 bytes. For example, "notavideo"
            // becomes notavideo---, whose bytes 4 to 7 are not "ftyp", so the stub fails it. An
            // empty head gives twelve dashes.
            shadowOf(rule.activity.contentResolver).registerInputStream(it, ByteArrayInputStream((head + "-".repeat(12)).take(12).toByteArray()))
        }
    }

    private fun openCourse() {
        signIn()
        click("Courses")
        click("Kotlin Basics")
        see("Upload a lesson video")
    }

    @Test
    fun uploadPublishesTheLesson() {
        openCourse()
        type("Lesson title", "Loops")
        click("Choose video file")
        // The button starts a picker for a result; Robolectric records that intent, and the test
        // answers it with the fake URI.
        val picked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(picked, Activity.RESULT_OK, Intent().setData(video("loops.mp4", "\u0000\u0000\u0000\u0018ftyp")))
        click("Upload & process")
        see("Lesson published — students can now watch it.")
        // The new lesson joins the seeded one under the same topic.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Install the tools · ready").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun uploadOfflineAndServerFailure() {
        val g = graph
        // Calls the upload directly for course c1 and topic t1 with the size of 12 that the
        // provider reports.
        val run = { uri: Uri -> runBlocking { LessonUpload.upload(rule.activity, g.video, g.network, "c1", "t1", "Bad", "x", 12, uri) } }
        // Signs in through the session so that the direct upload carries a session the stub
        // accepts.
        runBlocking { g.session.login("ana@studio.test", "teach-ana-1") }
        // The stub marks this lesson failed after its 200 ms delay, and its status read then
        // answers 500.
        assertEquals(UploadOutcome.FailedServer(500), run(video("bad.mov", "notavideo")))
        // The failed lesson stays in the stub's media list.
        assertTrue(backend.stub.media.any { it.title == "Bad" && it.status == "failed" })
        // With no active network the expected outcome is Offline, even though the file itself is
        // readable.
        shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(UploadOutcome.Offline, run(video("any.mp4", "")))
    }

    @Test
    fun announcementEmailsTheEnrolled() {
        openCourse()
        type("Title", "Live Q&A")
        type("Message", "Friday at 5pm")
        // The 3 expected below equals c1's three seeded enrollments, which the stub counts only
        // when notify is true, so this click must set notify.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        click("Post announcement")
        see("Announcement posted · 3 email(s) sent")
    }

    @Test
    fun addModuleShowsItsTopic() {
        openCourse()
        type("Module title", "Advanced")
        type("First topic title", "Coroutines")
        click("Add module")
        see("Module added.")
        see("Coroutines")
        // c1 starts with one module, and the stub inserts at seq minus 1 clamped to 0..size, so
        // any seq of 2 or more lands at index 1.
        assertEquals("Advanced", backend.stub.courses[0].modules[1].title)
    }

    @Test
    fun previewSwitchIsSaved() {
        openCourse()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(5000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == 2 }
        // media[1] is v2, seeded as not a preview, so this shows the switch reached the stub.
        assertTrue(backend.stub.media[1].preview)
    }

    @Test
    fun refreshShowsChangesMadeElsewhere() {
        openCourse()
        // Created behind the screen's back, so only a reload can show the new topic.
        runBlocking { graph.trainer.createModule("c1", CreateModuleRequest("Extra", 2, listOf(ModuleTopicInput("Sealed classes", 1, 5)))) }
        click("Refresh")
        see("Sealed classes")
    }
}
