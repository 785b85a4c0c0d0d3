package com.talvalix.core.net

import com.google.gson.JsonParser
import com.talvalix.core.model.*
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException

/** Result of a backend call: the data, or a message with the HTTP code (null when no answer came). */
sealed interface ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>
    data class Err(val message: String, val code: Int? = null) : ApiResult<Nothing>
}

/** Runs [call]; an HTTP error gives the backend's "message", a network failure its own. */
suspend fun <T> safeApi(call: suspend () -> T): ApiResult<T> = try {
    ApiResult.Ok(call())
} catch (e: HttpException) {
    val body = e.response()?.errorBody()?.string()
    val msg = runCatching { JsonParser.parseString(body).asJsonObject["message"].asString }.getOrNull()
    ApiResult.Err(msg ?: "HTTP ${e.code()}", e.code())
} catch (e: IOException) {
    ApiResult.Err(e.message ?: "Network error")
}

interface TalvaLixApi {
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): User
    @POST("auth/logout") suspend fun logout()
    @POST("applications") suspend fun apply(@Body body: TeacherApplicationRequest)

    @GET("catalog/courses")
    suspend fun catalogCourses(@Query("q") query: String?, @Query("category") category: String?, @Query("sort") sort: String?): List<CourseSummary>
    @GET("catalog/categories") suspend fun categories(): List<String>
    @GET("catalog/recommendations") suspend fun recommendations(): List<CourseSummary>
    @GET("catalog/courses/{slug}") suspend fun courseDetail(@Path("slug") slug: String): CourseDetail
    @GET("catalog/media/{id}/preview") suspend fun previewPlayback(@Path("id") mediaId: String): Playback

    @GET("trainer/courses") suspend fun trainerCourses(): List<CourseSummary>
    @GET("trainer/courses/{id}/studio") suspend fun studio(@Path("id") courseId: String): StudioView
    @POST("trainer/courses/{id}/announcements")
    suspend fun addAnnouncement(@Path("id") courseId: String, @Body body: AnnouncementRequest): AnnouncementResult
    @POST("trainer/courses/{id}/modules")
    suspend fun createModule(@Path("id") courseId: String, @Body body: CreateModuleRequest): StudioModule
    @PUT("trainer/media/{id}/preview") suspend fun setMediaPreview(@Path("id") mediaId: String, @Body body: PreviewRequest): StudioMedia
    @POST("trainer/courses/{id}/media") suspend fun createMedia(@Path("id") courseId: String, @Body body: NewMediaRequest): StudioMedia
    @PUT("trainer/media/{id}/file") suspend fun uploadMediaFile(@Path("id") mediaId: String, @Body file: RequestBody): StudioMedia
    @GET("trainer/media/{id}/status") suspend fun mediaStatus(@Path("id") mediaId: String): StudioMedia
    @GET("trainer/qa") suspend fun questions(): List<TrainerQuestion>
    @POST("trainer/qa/{id}/answer") suspend fun answer(@Path("id") id: String, @Body body: AnswerRequest): TrainerQuestion
    @GET("trainer/payouts") suspend fun payouts(): PayoutState
    @POST("trainer/payouts") suspend fun requestPayout(@Body body: NewPayoutRequest): PayoutRequest
    @GET("trainer/analytics") suspend fun analytics(): TrainerAnalytics
}
