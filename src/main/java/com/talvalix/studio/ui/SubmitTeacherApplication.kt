package com.talvalix.studio.ui

import com.talvalix.core.di.Graph
import com.talvalix.core.model.TeacherApplicationRequest
import com.talvalix.core.net.ApiResult

/**
 * Submits the teacher profile + course pitch as an application. Success tells the
 * teacher to verify their email and then wait for review.
 */
suspend fun submitTeacherApplication(
    graph: Graph,
    name: String,
    email: String,
    password: String,
    headline: String,
    expertise: String,
    years: String,
    bio: String,
    pitchTitle: String,
    pitchSummary: String,
    onSubmitted: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
) {
    // Blank or non-numeric years become 0 rather than an error; the password is sent untrimmed,
    // unlike every other field.
    val r = graph.trainer.apply(
        TeacherApplicationRequest(
            name.trim(),
            email.trim(),
            password,
            headline.trim(),
            expertise.trim(),
            years.toIntOrNull() ?: 0,
            bio.trim(),
            pitchTitle.trim(),
            pitchSummary.trim(),
        ),
    )
    when (r) {
        is ApiResult.Ok -> onSubmitted("Application submitted. Check your email to verify; we'll review after that.")
        is ApiResult.Err -> setError(r.message)
    }
    // Loading is cleared after both success and error; this function never sets it to true.
    setLoading(false)
}
