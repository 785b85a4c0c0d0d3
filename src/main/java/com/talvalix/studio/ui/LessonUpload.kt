package com.talvalix.studio.ui

import android.content.Context
import android.net.Uri
import com.talvalix.core.data.NetworkMonitor
import com.talvalix.core.data.VideoRepository
import com.talvalix.core.net.ApiResult
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

sealed interface UploadOutcome {
    data object Ready : UploadOutcome
    /** Processing stopped while a worker was upgraded (HTTP 503). */
    data class FailedStall(val code: Int) : UploadOutcome
    data class FailedServer(val code: Int) : UploadOutcome
    data class BadInput(val message: String) : UploadOutcome
    data object Offline : UploadOutcome {
        const val MESSAGE = "You're offline. Connect to the internet and try the upload again."
    }
}

object LessonUpload {
    /** Creates the lesson's media, sends the file and polls until the server has processed it. */
    suspend fun upload(
        ctx: Context, video: VideoRepository, network: NetworkMonitor, courseId: String, topicId: String,
        title: String, name: String, size: Long, uri: Uri,
    ): UploadOutcome {
        if (!network.isOnline()) return UploadOutcome.Offline
        if (size <= 0) return UploadOutcome.BadInput("\"$name\" is empty or its size is unknown; choose another file.")
        val media = when (val r = video.create(courseId, topicId, title, name, size)) {
            is ApiResult.Ok -> r.data
            is ApiResult.Err -> return failure(r)
        }
        val body = object : RequestBody() {
            override fun contentType() = "video/*".toMediaType()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                ctx.contentResolver.openInputStream(uri)!!.source().use { sink.writeAll(it) }
            }
        }
        (video.upload(media.id, body) as? ApiResult.Err)?.let { return failure(it) }
        while (true) {
            when (val r = video.status(media.id)) {
                is ApiResult.Err -> return failure(r)
                is ApiResult.Ok -> if (r.data.deliveryStatus == "ready") return UploadOutcome.Ready
            }
            delay(300)
        }
    }

    private fun failure(r: ApiResult.Err): UploadOutcome = when (r.code) {
        null -> UploadOutcome.Offline
        503 -> UploadOutcome.FailedStall(503)
        in 400..499 -> UploadOutcome.BadInput(r.message)
        else -> UploadOutcome.FailedServer(r.code)
    }
}
