package com.talvalix.core.data

import android.content.Context
import android.net.ConnectivityManager
import com.talvalix.core.model.*
import com.talvalix.core.net.ApiResult
import com.talvalix.core.net.TalvaLixApi
import com.talvalix.core.net.safeApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.RequestBody

/** The signed-in user; null while signed out. */
class SessionManager(private val api: TalvaLixApi) {
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user

    suspend fun login(email: String, password: String): ApiResult<User> =
        safeApi { api.login(LoginRequest(email, password)) }.also { if (it is ApiResult.Ok) _user.value = it.data }

    suspend fun logout() {
        safeApi { api.logout() }
        _user.value = null
    }
}

/** The instructor's side of the backend. */
class TrainerRepository(private val api: TalvaLixApi) {
    suspend fun apply(req: TeacherApplicationRequest) = safeApi { api.apply(req) }
    suspend fun courses() = safeApi { api.trainerCourses() }
    suspend fun studio(courseId: String) = safeApi { api.studio(courseId) }
    suspend fun addAnnouncement(courseId: String, title: String, body: String, notify: Boolean) =
        safeApi { api.addAnnouncement(courseId, AnnouncementRequest(title, body, notify)) }
    suspend fun createModule(courseId: String, req: CreateModuleRequest) = safeApi { api.createModule(courseId, req) }
    suspend fun setMediaPreview(mediaId: String, isPreview: Boolean) =
        safeApi { api.setMediaPreview(mediaId, PreviewRequest(isPreview)) }
    suspend fun qa() = safeApi { api.questions() }
    suspend fun answer(id: String, text: String) = safeApi { api.answer(id, AnswerRequest(text)) }
    suspend fun payouts() = safeApi { api.payouts() }
    suspend fun requestPayout(amountCents: Long) = safeApi { api.requestPayout(NewPayoutRequest(amountCents)) }
    suspend fun analytics() = safeApi { api.analytics() }
}

/** Lesson media: create, send the file, read the processing status. */
class VideoRepository(private val api: TalvaLixApi) {
    suspend fun create(courseId: String, topicId: String, title: String, fileName: String, size: Long) =
        safeApi { api.createMedia(courseId, NewMediaRequest(topicId, title, fileName, size)) }
    suspend fun upload(mediaId: String, file: RequestBody) = safeApi { api.uploadMediaFile(mediaId, file) }
    suspend fun status(mediaId: String) = safeApi { api.mediaStatus(mediaId) }
}

class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = cm?.activeNetworkInfo?.isConnected == true
}
