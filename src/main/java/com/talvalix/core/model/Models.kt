package com.talvalix.core.model

data class User(val id: String, val name: String, val email: String, val role: String)

data class LoginRequest(val email: String, val password: String)

data class TeacherApplicationRequest(
    val name: String,
    val email: String,
    val password: String,
    val headline: String,
    val expertise: String,
    val years: Int,
    val bio: String,
    val pitchTitle: String,
    val pitchSummary: String,
)

data class CourseSummary(val id: String, val slug: String, val title: String, val category: String, val rating: Double)

data class StudioTopic(val id: String, val title: String)

data class StudioModule(val id: String, val title: String, val topics: List<StudioTopic>)

data class CourseDetail(val id: String, val slug: String, val title: String, val description: String, val syllabus: List<StudioModule>)

data class Playback(val mediaId: String, val url: String)

data class StudioMedia(val id: String, val title: String, val topicTitle: String?, val deliveryStatus: String, val isPreview: Boolean)

data class StudioView(val id: String, val title: String, val syllabus: List<StudioModule>, val media: List<StudioMedia>)

data class ModuleTopicInput(val title: String, val seq: Int, val minutes: Int)

data class CreateModuleRequest(val title: String, val seq: Int, val topics: List<ModuleTopicInput>)

data class AnnouncementRequest(val title: String, val body: String, val notify: Boolean)

data class AnnouncementResult(val id: String, val notified: Int)

data class PreviewRequest(val isPreview: Boolean)

data class NewMediaRequest(val topicId: String, val title: String, val fileName: String, val size: Long)

data class TrainerQuestion(
    val id: String,
    val body: String,
    val studentName: String,
    val lessonTitle: String,
    val answer: String?,
    val isAnswered: Boolean,
)

data class AnswerRequest(val answer: String)

data class PayoutRequest(val amountCents: Long, val status: String, val date: String)

data class PayoutState(val availableCents: Long, val requests: List<PayoutRequest>)

data class NewPayoutRequest(val amountCents: Long)

data class CourseStat(val title: String, val enrollments: Int, val revenueCents: Long)

data class TrainerAnalytics(val enrollments: Int, val revenueCents: Long, val courses: List<CourseStat>)
